package com.ralvavan.afdptemplatenextgen.controller.interfaces;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Gives the titles of the application
 */
public interface TitlesControllerInterface {

    interface TitleControllerListener {
        /**
         * @param titles          the titles got
         * @param flags           origin of the titles (1 cache, 2 network, 0x10000 refresh pending)
         * @param connectionError the error of the request
         */
        void onAllTitlesGot(List<Title> titles, int flags, ConnectionError connectionError);
    }

    void getAllTitles(TitleControllerListener listener);
}
