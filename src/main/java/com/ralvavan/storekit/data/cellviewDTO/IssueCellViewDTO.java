package com.ralvavan.storekit.data.cellviewDTO;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.storekit.data.cellviewDTO.builder.StoreKitCellViewDTOBuilder;

/**
 * What an issue cell shows: the issue, its name and a subtitle (its date, or its name when it has no date).
 */
public class IssueCellViewDTO extends StoreKitCellViewDTO {

    private final IssueKiosk _issueKiosk;
    private CharSequence _subtitle;
    private StoreKitCellViewDTOBuilder.DescriptionType _subtitleType;

    public IssueCellViewDTO(IssueKiosk issueKiosk) {
        super(issueKiosk.getId(), TYPE_ISSUE, issueKiosk);
        _issueKiosk = issueKiosk;
    }

    public IssueKiosk getIssueKiosk() {
        return _issueKiosk;
    }

    public CharSequence getSubtitle() {
        return _subtitle;
    }

    public void setSubtitle(CharSequence subtitle) {
        _subtitle = subtitle;
    }

    public StoreKitCellViewDTOBuilder.DescriptionType getSubtitleType() {
        return _subtitleType;
    }

    public void setSubtitleType(StoreKitCellViewDTOBuilder.DescriptionType subtitleType) {
        _subtitleType = subtitleType;
    }
}
