package com.ralvavan.afdptemplatemodule.drawer;

import android.support.v4.app.Fragment;

/**
 * A type of drawer item, named as in the drawer_array resource: creates the fragment to show
 * or executes the action of the item.
 */
public abstract class DrawerItemFragmentType {

    protected String _identifierString;

    public DrawerItemFragmentType(String identifierString) {
        _identifierString = identifierString;
    }

    /**
     * @return the name of this type in the drawer_array resource
     */
    public String getIdentifierString() {
        return _identifierString;
    }

    /**
     * Creates the fragment of the item, or executes its action
     *
     * @param title the title of the item
     * @return the fragment to show, null when the item only executes an action
     */
    public abstract Fragment createFragmentOrExecuteAction(String title);

    /**
     * @return true if the item is listed in the drawer
     */
    public abstract boolean isVisibleOnDrawer();
}
