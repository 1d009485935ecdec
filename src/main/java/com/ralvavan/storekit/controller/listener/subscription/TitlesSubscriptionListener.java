/*
 * Receives the titles found for a list of title ids, or an error message.
 */
package com.ralvavan.storekit.controller.listener.subscription;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

public interface TitlesSubscriptionListener {

    void callback(List<Title> titles, List<String> titleIDs);

    void error(String message);
}
