/*
 * One callback delivers a single TitleInfo together with a ConnectionError.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

public interface TitleListener
{
    void onTitleFinished(TitleInfo title, ConnectionError error);
}
