package com.ralvavan.dp.kioskwidgets.push;

import android.content.Context;

import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.tasks.TaskInfo;

/**
 * Gives the task information of an issue download (what the user is told the download is about).
 */
public class TaskInfoPushFactory {

    /**
     * @return the task information of the download of the issue
     */
    public TaskInfo getTaskInfo(IssueKiosk issue, Context context) {
        return new TaskInfo(issue.getName());
    }
}
