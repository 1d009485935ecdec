package com.ralvavan.dp.connection.model.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Restricts the purchased issues to some titles (and, when set, to a name, an acquisition way and an availability).
 */
public class PurchasedIssueFilter
{
    private final List<String> _titleIds = new ArrayList<>();
    private String _name;
    private Boolean _isExternalAcquisition;
    private final List<String> _availabilityNameList = new ArrayList<>();

    public void addTitleId(String titleId)
    {
        _titleIds.add(titleId);
    }

    public List<String> getTitleIds()
    {
        return _titleIds;
    }

    public String getName()
    {
        return _name;
    }

    public Boolean getIsExternalAcquisition()
    {
        return _isExternalAcquisition;
    }

    public List<String> getAvailabilityNameList()
    {
        return _availabilityNameList;
    }

    /**
     * The title bundle ids to match in the database, one entry per title.
     */
    public HashMap<String, Object> getTitlesDBConditionMap()
    {
        HashMap<String, Object> condition = new HashMap<>();
        for (int i = 0; i < _titleIds.size(); i++)
        {
            condition.put("titleBundleId" + i, _titleIds.get(i));
        }
        return condition;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]{_titleIds, _name, _isExternalAcquisition, _availabilityNameList});
    }
}
