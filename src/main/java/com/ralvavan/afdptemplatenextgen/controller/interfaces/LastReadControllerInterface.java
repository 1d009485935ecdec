package com.ralvavan.afdptemplatenextgen.controller.interfaces;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Gives the issues the user read last
 */
public interface LastReadControllerInterface {

    /**
     * @param issueIds ids of the issues read last, the most recent first
     * @param callback called with the issues, in the same order
     */
    void getLastReadIssues(List<String> issueIds, Callback<List<IssueKiosk>> callback);
}
