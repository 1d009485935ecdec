/*
 * One callback delivers the TitleInfo list for all titles together with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface AllTitlesListener
{
    void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error);
}
