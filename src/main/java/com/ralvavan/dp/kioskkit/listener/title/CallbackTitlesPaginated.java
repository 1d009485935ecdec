/*
 * Callback for a page of titles; moreToLoad tells whether another page exists.
 */
package com.ralvavan.dp.kioskkit.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface CallbackTitlesPaginated
{
    void callback(List<Title> titles, boolean moreToLoad, ConnectionError error);
}
