/*
 * One callback delivers navigation menu categories as an untyped list, plus a ConnectionError.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.List;

public interface NavigationMenuListener
{
    void onNavigationMenuRetrieved(List<?> categories, ConnectionError error);
}
