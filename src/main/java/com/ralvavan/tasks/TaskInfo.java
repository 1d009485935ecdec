package com.ralvavan.tasks;

import java.io.Serializable;

/**
 * What a background task is about, for the user (its title).
 */
public class TaskInfo implements Serializable {

    private final String _title;

    public TaskInfo(String title) {
        _title = title;
    }

    public String getTitle() {
        return _title;
    }
}
