package com.ralvavan.storekit.data.cellviewDTO;

/**
 * What a cell shows: an item (category, title, store model, issue) with its title, the name of its parent
 * and the size of its cover.
 */
public class StoreKitCellViewDTO {

    public static final int TYPE_CATEGORY = 50;
    public static final int TYPE_TITLE = 51;
    public static final int TYPE_ISSUE = 52;
    public static final int TYPE_STORE_MODEL = 53;

    protected String _id;
    protected int _type;
    protected String _title;
    protected String _parentTitle;
    protected float _ratio;
    protected int _layoutWidth;
    protected int _layoutHeight;
    protected Object _item;
    protected String _imageId;

    public StoreKitCellViewDTO(String id, int type, Object item) {
        _id = id;
        _type = type;
        _item = item;
    }

    public String getId() {
        return _id;
    }

    /**
     * @return the view type of the cell: {@link #TYPE_CATEGORY}, {@link #TYPE_TITLE}, {@link #TYPE_ISSUE} or {@link #TYPE_STORE_MODEL}
     */
    public int getType() {
        return _type;
    }

    /**
     * @return the category, title, store model or issue shown
     */
    public Object getItem() {
        return _item;
    }

    /**
     * @return the id of the cover image of a category, title or store model cell
     */
    public String getImageId() {
        return _imageId;
    }

    public void setImageId(String imageId) {
        _imageId = imageId;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getParentTitle() {
        return _parentTitle;
    }

    public void setParentTitle(String parentTitle) {
        _parentTitle = parentTitle;
    }

    /**
     * @return the width / height ratio of the cover
     */
    public float getRatio() {
        return _ratio;
    }

    public void setRatio(float ratio) {
        _ratio = ratio;
    }

    public int getLayoutWidth() {
        return _layoutWidth;
    }

    public void setLayoutWidth(int layoutWidth) {
        _layoutWidth = layoutWidth;
    }

    public int getLayoutHeight() {
        return _layoutHeight;
    }

    public void setLayoutHeight(int layoutHeight) {
        _layoutHeight = layoutHeight;
    }
}
