package com.ralvavan.afdptemplatemodule.drawer;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the items of the drawer (types and titles of the drawer_array and drawer_title_array resources)
 * to the {@link DrawerItemFragmentType} registered under the same name.
 */
public class DefaultDrawerItemExecutor {

    protected String[] _drawerTypes;
    protected String[] _drawerTitles;

    protected List<DrawerItemFragmentType> _drawerItemTypes = new ArrayList<>();

    protected List<DrawerItemFragmentType> _availableDrawerTypeList = new ArrayList<>();
    protected List<String> _availableDrawerTitleList = new ArrayList<>();

    public DefaultDrawerItemExecutor(String[] drawerTypes, String[] drawerTitles) {
        _drawerTypes = drawerTypes;
        _drawerTitles = drawerTitles;
    }

    /**
     * Registers a type of item; the items of the drawer that name it become available
     *
     * @param drawerItemType the type to register
     */
    public void addDrawerItemType(DrawerItemFragmentType drawerItemType) {
        _drawerItemTypes.add(drawerItemType);
        updateAvailableItems();
    }

    private void updateAvailableItems() {
        _availableDrawerTypeList.clear();
        _availableDrawerTitleList.clear();

        for (int i = 0; i < _drawerTypes.length; i++) {
            DrawerItemFragmentType type = findType(_drawerTypes[i]);
            if (type != null && type.isVisibleOnDrawer()) {
                _availableDrawerTypeList.add(type);
                _availableDrawerTitleList.add(i < _drawerTitles.length ? _drawerTitles[i] : _drawerTypes[i]);
            }
        }
    }

    private DrawerItemFragmentType findType(String identifier) {
        for (DrawerItemFragmentType type : _drawerItemTypes) {
            if (type.getIdentifierString().equalsIgnoreCase(identifier)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Creates the fragment of the item at the given position of the drawer, or executes its action
     *
     * @param position position in the drawer
     * @return the fragment to show, or null
     */
    public Fragment createFragmentOrExecuteActionFromPosition(int position) {
        if (position < 0 || position >= _availableDrawerTypeList.size()) {
            return null;
        }
        return _availableDrawerTypeList.get(position).createFragmentOrExecuteAction(_availableDrawerTitleList.get(position));
    }

    public List<DrawerItemFragmentType> getAvailableDrawerTypeList() {
        return _availableDrawerTypeList;
    }

    public List<String> getAvailableDrawerTitleList() {
        return _availableDrawerTitleList;
    }
}
