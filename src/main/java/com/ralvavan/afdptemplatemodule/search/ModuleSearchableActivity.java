package com.ralvavan.afdptemplatemodule.search;

import com.ralvavan.dp.kiosksearch.SearchableActivity;

/**
 * Search screen of the kiosk template, the target of the search view of the drawer activity
 */
public class ModuleSearchableActivity extends SearchableActivity {
}
