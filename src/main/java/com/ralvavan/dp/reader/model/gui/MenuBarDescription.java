/*
 * Holds the menu bar settings, with built-in defaults: enabled, on top, bar type 0, height 48,
 * dark grey colour, opaque, and no background image. The items live in a mutable list returned
 * directly, so callers fill it, and getItem scans it in order.
 */
package com.ralvavan.dp.reader.model.gui;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * The reader's menu bar: its place, look and items.
 */
public class MenuBarDescription {

    private final List<MenuBarItemDescription> _items = new ArrayList<>();
    private boolean _enable = true;
    /**
     * The default of 1 places the bar at the top.
     */
    private int _position = 1;
    private int _barType = 0;
    private int _height = 48;
    /**
     * Dark grey, with the same 0x21 value in all three channels.
     */
    private int _color = Color.rgb(0x21, 0x21, 0x21);
    private boolean _translucent;
    private String _backgroundImageFilePath;

    public List<MenuBarItemDescription> getItems() {
        return _items;
    }

    /**
     * @return the first item of that type, or null
     */
    public MenuBarItemDescription getItem(int type) {
        // Linear scan. When several items share a type, only the first in list order is returned.
        // An empty list gives null.
        for (MenuBarItemDescription item : _items) {
            if (item.getType() == type) {
                return item;
            }
        }
        return null;
    }

    public boolean isEnable() {
        return _enable;
    }

    /**
     * @return 0: bottom, 1: top
     */
    public int getPosition() {
        return _position;
    }

    public int getBarType() {
        return _barType;
    }

    public int getHeight() {
        return _height;
    }

    public int getColor() {
        return _color;
    }

    public boolean isTranslucent() {
        return _translucent;
    }

    public String getBackgroundImageFilePath() {
        return _backgroundImageFilePath;
    }
}
