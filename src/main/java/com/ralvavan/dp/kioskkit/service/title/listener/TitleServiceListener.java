/*
 * Callbacks for title requests, one for a single title and one for a list, each with the request's
 * connection error.
 */
package com.ralvavan.dp.kioskkit.service.title.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface TitleServiceListener
{
    void onRequestTitleGot(Title title, ConnectionError error);
    void onRequestTitlesGot(List<Title> titles, ConnectionError error);
}
