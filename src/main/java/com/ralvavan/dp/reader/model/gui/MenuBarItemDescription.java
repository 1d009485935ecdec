/*
 * Describes one menu bar item and supplies fallbacks for missing data. The bookmark type (11) gets
 * a bundled material icon and a localized bookmark title. Any other type gets -1 for the icon and
 * a generic item title. getTitleOrDefault and getDefautImageResourceId build on these fallbacks,
 * and the action list is mutable and returned directly.
 */
package com.ralvavan.dp.reader.model.gui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.MenuItem;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the menu bar: its type, title, images and actions.
 */
public class MenuBarItemDescription {

    /**
     * Item type of the bookmark button.
     */
    public static final int TYPE_BOOKMARK = 11;

    private int _type;
    private String _title;
    private int _order;
    private int _groupID;
    /**
     * Text is white by default.
     */
    private int _textColor = Color.WHITE;
    private String _imageFilePath;
    private String _selectImageFilePath;
    private String _backgroundFilePath;
    /**
     * Actions attached to the item. The list starts empty and is filled through its getter.
     */
    private final List<AveActionDescription> _aveActions = new ArrayList<>();

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public int getOrder() {
        return _order;
    }

    public void setOrder(int order) {
        _order = order;
    }

    public int getGroupID() {
        return _groupID;
    }

    public int getTextColor() {
        return _textColor;
    }

    public String getImageFilePath() {
        return _imageFilePath;
    }

    public String getSelectImageFilePath() {
        return _selectImageFilePath;
    }

    public String getBackgroundFilePath() {
        return _backgroundFilePath;
    }

    public List<AveActionDescription> getAveActions() {
        return _aveActions;
    }

    public int getShowAsActionPolicy() {
        // Every item asks to be shown as an action only if there is room, whatever its type.
        return MenuItem.SHOW_AS_ACTION_IF_ROOM;
    }

    /**
     * @return the material icon of the item type, or -1
     */
    public int getMaterialResID() {
        // Example: type 11 gives the bookmark border drawable. Type 5 gives -1, which stands for
        // no icon.
        return _type == TYPE_BOOKMARK ? R.drawable.ic_bookmark_border_white_24dp : -1;
    }

    /**
     * @return the bundled image of the item type, or -1
     */
    public int getDefautImageResourceId() {
        // Returns the same value as getMaterialResID, so both give -1 for types other than the
        // bookmark.
        return getMaterialResID();
    }

    public String getDefaultTitle(Context context) {
        return _type == TYPE_BOOKMARK ? context.getString(R.string.afdpreader_menu_bookmark) : context.getString(R.string.afdpreader_menu_item);
    }

    public String getTitleOrDefault(Context context) {
        // A null or empty title falls back to the type's default, so a bookmark item titled ""
        // shows the localized bookmark string.
        return TextUtils.isEmpty(_title) ? getDefaultTitle(context) : _title;
    }
}
