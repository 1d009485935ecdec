package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.CategoryInfo;

import java.util.List;

public interface NavigationMenuListener
{
    void onNavigationMenuRetrieved(List<CategoryInfo> categories, ConnectionError error);
}
