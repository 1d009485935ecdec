/*
 * One callback delivers the TitleInfo entries matched by a search, with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface TitleSearchListener
{
    void onSearchFinished(List<TitleInfo> titles, ConnectionError error);
}
