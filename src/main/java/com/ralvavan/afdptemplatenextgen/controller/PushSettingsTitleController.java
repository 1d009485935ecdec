/*
 * Asks the KioskKit title manager for the titles and forwards the list, flags and error unchanged
 * to the listener.
 */
package com.ralvavan.afdptemplatenextgen.controller;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.afdptemplatenextgen.NextGenApplication;
import com.ralvavan.afdptemplatenextgen.controller.interfaces.TitlesControllerInterface;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Gives the titles listed in the push settings: all the titles of the application, from the server
 */
public class PushSettingsTitleController implements TitlesControllerInterface {

    @Override
    public void getAllTitles(final TitleControllerListener listener) {
        // The listener may be null, in which case the result is dropped; titles may be null and
        // are passed through as they are.
        NextGenApplication.getInstance().getKioskKitManagerFactory().getTitleManager().retrieveTitles(2, new Callback<List<Title>>() {
            @Override
            public void callback(@Nullable List<Title> titles, int flags, @NonNull ConnectionError error) {
                if (listener != null) {
                    listener.onAllTitlesGot(titles, flags, error);
                }
            }
        });
    }
}
