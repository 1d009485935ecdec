package com.ralvavan.dp.kioskkit.transformer;

import android.text.TextUtils;

import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the issue infos the server sent into the issues and sources to save, and lists the store
 * product ids whose SKUs (prices) must be asked for. Call {@link #transform()} before the getters.
 */
public class IssueInfosToIssuesTransformer {

    private final Title _title;
    private final List<IssueInfo> _issueInfos;

    private final List<Issue> _issuesToSave = new ArrayList<>();
    private final List<Source> _sourcesToSave = new ArrayList<>();
    private final List<String> _skusToUpdate = new ArrayList<>();

    /**
     * @param title      the title of all the issues, or null to leave their title unset.
     * @param issueInfos the issue infos, may be null.
     */
    public IssueInfosToIssuesTransformer(Title title, List<IssueInfo> issueInfos) {
        _title = title;
        _issueInfos = issueInfos;
    }

    public void transform() {
        _issuesToSave.clear();
        _sourcesToSave.clear();
        _skusToUpdate.clear();
        if (_issueInfos == null) {
            return;
        }
        for (IssueInfo issueInfo : _issueInfos) {
            Issue issue = Issue.getIssueFromIssueInfo(issueInfo);
            if (_title != null) {
                issue.setTitle(_title);
            }
            _issuesToSave.add(issue);

            List<Source> sources = new ArrayList<>();
            if (issueInfo.getSourceInfos() != null) {
                for (SourceInfo sourceInfo : issueInfo.getSourceInfos()) {
                    sources.add(new Source(issue, sourceInfo));
                }
            }
            issue.setSourcesList(sources);
            _sourcesToSave.addAll(sources);

            String sku = issueInfo.getSku();
            if (!TextUtils.isEmpty(sku) && !_skusToUpdate.contains(sku)) {
                _skusToUpdate.add(sku);
            }
        }
    }

    public List<Issue> getIssuesToSave() {
        return _issuesToSave;
    }

    public List<Source> getSourcesToSave() {
        return _sourcesToSave;
    }

    public List<String> getSkusToUpdate() {
        return _skusToUpdate;
    }
}
