package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.view.StoreModelUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class representing the standard information stored for any elements on a Store Model page.
 */
public abstract class StoreElementInfo implements Serializable
{

    /**
     * Enum type for storeElement type
     */
    public enum StoreElementType
    {
        UNKNOWN,
        STORE_MODEL,
        CATEGORY,
        FEATURED_ITEM,
        HTML_WEB,
        VIDEO,
        VIEW,
        ISSUE,
        TITLE,
        SUBSCRIPTION
    }

    public enum StoreElementTarget{
        _self,
        _blank
    }

    public enum StoreElementRender
    {
        List,
        Grid,
        Card,
        Banner,
        Pager,
        Native,
        Container
    }

    /**
     * Holds the requested dimension of a store item
     */
    public static class Content implements Serializable
    {

        private int _width,_height;

        public Content()
        {
            _width = 0;
            _height = 0;
        }

        public Content(int width, int height)
        {
            _width = width;
            _height = height;
        }

        /**
         * @return the width
         */
        public int getWidth()
        {
            return _width;
        }

        /**
         * @param width the width to set
         */
        public void setWidth(int width)
        {
            _width = width;
        }

        /**
         * @return the height
         */
        public int getHeight()
        {
            return _height;
        }

        /**
         * @param height the height to set
         */
        public void setHeight(int height)
        {
            _height = height;
        }
    }

    private static final long serialVersionUID = 1L;

    private static String LOG_TAG = "StoreElementInfo";

    // ---
    // Class members
    // ---
    protected String _id;
    protected int _height;
    private int _order;
    protected String _backgroundColor;
    protected boolean _hasBackgroundColor;
    protected Content _content;
    protected HashMap<String, Object> _extraFields;
    protected String _extraFieldsString;
    protected boolean _sticky;
    protected boolean _hidden;
    protected StoreElementType _type;
    protected String _reference;
    protected String _referencesString;
    protected List<String> _references;
    protected StoreElementTarget _target;
    protected List<String> _images;
    protected String _imagesString;
    protected StoreElementRender _render;

    // ---
    // Constructor
    // ---

    protected StoreElementInfo()
    {
        _id = "";
        _height = 0;
    }

    /**
     * Retrieve all information from the store element info into the class.
     */
    protected StoreElementInfo(Context context, Map<String, Object> info)
    {

        if (info != null)
        {

            _id = CollectionsUtils.optStringFromMap(info, "id", "");

            _hasBackgroundColor = CollectionsUtils.optBooleanFromMap(info, "hasBackgroundColor", false);
            _backgroundColor = _hasBackgroundColor ? getValidBackgroundColor(CollectionsUtils.optStringFromMap(info, "backgroundColor", null)) : null;

            _height = Pixels.convertDipsToPixels(StoreModelUtils.parseHeights(context, info));

            _extraFields = CollectionsUtils.optHashMapFromMap(info, "extraFields", new HashMap<String, Object>());
            _extraFieldsString = CollectionsUtils.optStringFromMap(info, "extraFields", "");

            _hidden = CollectionsUtils.optBooleanFromMap(info, "hidden", false);
            _sticky = CollectionsUtils.optBooleanFromMap(info, "sticky", false);

            _type = optEnum(StoreElementType.class, CollectionsUtils.optStringFromMap(info, "type", "UNKNOWN"), StoreElementType.UNKNOWN);
            _reference = CollectionsUtils.optStringFromMap(info, "reference", "");
            _references = CollectionsUtils.optStringListFromMap(info, "references", new ArrayList<String>());
            _referencesString = CollectionsUtils.optStringFromMap(info, "references", "");
            _target = optEnum(StoreElementTarget.class, CollectionsUtils.optStringFromMap(info, "target", "_self"), StoreElementTarget._self);
            _images = CollectionsUtils.optStringListFromMap(info, "images", new ArrayList<String>());
            _imagesString = CollectionsUtils.optStringFromMap(info, "images", "");

            _content = new Content();
            HashMap<String, Object> content = CollectionsUtils.optHashMapFromMap(info, "content", new HashMap<String, Object>());
            if (!content.isEmpty())
            {
                _content.setWidth(Pixels.convertDipsToPixels(CollectionsUtils.optIntFromMap(content, "width", 0)));
                _content.setHeight(Pixels.convertDipsToPixels(CollectionsUtils.optIntFromMap(content, "height", 0)));
            }

            _render = optEnum(StoreElementRender.class, CollectionsUtils.optStringFromMap(info, "render", "Banner"), StoreElementRender.Banner);
        }
    }

    private static <T extends Enum<T>> T optEnum(Class<T> enumType, String value, T fallback)
    {
        try
        {
            return Enum.valueOf(enumType, value);
        }
        catch (IllegalArgumentException e)
        {
            return fallback;
        }
    }

    private String getValidBackgroundColor(String backgroundColor)
    {
        String validColor = backgroundColor;

        if (!TextUtils.isEmpty(backgroundColor))
        {
            if (backgroundColor.charAt(0) != '#')
            {
                validColor = "#" + backgroundColor;
            }

            try
            {
                Color.parseColor(validColor);
            }
            catch (IllegalArgumentException e)
            {
                validColor = "#FFFFFF";
            }
        }

        return validColor;
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @param id the id to set
     */
    public void setId(String id)
    {
        _id = id;
    }

    public int getHeight()
    {
        return _height;
    }

    public void setHeight(int height)
    {
        _height = height;
    }

    /**
     * @return the backgroundColor
     */
    public String getBackgroundColor()
    {
        return _backgroundColor;
    }

    /**
     * @param backgroundColor the backgroundColor to set
     */
    public void setBackgroundColor(String backgroundColor)
    {
        _backgroundColor = backgroundColor;
    }

    /**
     * @return the extraFields
     */
    public HashMap<String, Object> getExtraFields()
    {
        return _extraFields;
    }

    /**
     * @param extraFields the extraFields to set
     */
    public void setExtraFields(HashMap<String, Object> extraFields)
    {
        _extraFields = extraFields;
    }

    /**
     * @return whether it roams around with the current relative position during content scrolling or not.
     */
    public boolean isSticky()
    {
        return _sticky;
    }

    /**
     * @param isSticky whether it roams around with the current relative position during content scrolling or not.
     */
    public void setIsSticky(boolean isSticky)
    {
        this._sticky = isSticky;
    }

    /**
     * @return whether it's hidden
     */
    public boolean isHidden()
    {
        return _hidden;
    }

    /**
     * @param hidden whether it's hidden
     */
    public void setHidden(boolean hidden)
    {
        this._hidden = hidden;
    }

    /**
     * @return whether it has backgroundColor or not
     */
    public boolean hasBackgroundColor()
    {
        return _hasBackgroundColor;
    }

    /**
     * @param hasBackgroundColor whether it has backgroundColor or not
     */
    public void setHasBackgroundColor(boolean hasBackgroundColor)
    {
        this._hasBackgroundColor = hasBackgroundColor;
    }



    /**
     * @param sticky whether it roams around or not
     */
    public void setSticky(boolean sticky)
    {
        this._sticky = sticky;
    }

    /**
     * @return the order
     */
    public int getOrder()
    {
        return _order;
    }

    /**
     * @param order the order to set
     */
    public void setOrder(int order)
    {
        this._order = order;
    }

    /**
     * @return the content
     */
    public Content getContent()
    {
        return _content;
    }

    /**
     * @param content the content to set
     */
    public void setContent(Content content)
    {
        this._content = content;
    }

    /**
     * @return the type
     */
    public StoreElementType getType()
    {
        return _type;
    }

    /**
     * @param type the type to set
     */
    public void setType(StoreElementType type)
    {
        this._type = type;
    }

    /**
     * @return the reference
     */
    public String getReference()
    {
        return _reference;
    }

    /**
     * @param reference the reference to set
     */
    public void setReference(String reference)
    {
        this._reference = reference;
    }

    /**
     * @return the references as a string
     */
    public String getReferencesString()
    {
        return _referencesString;
    }

    public void setReferencesString(String referencesString)
    {
        this._referencesString = referencesString;
    }

    public List<String> getReferences()
    {
        return _references;
    }

    public void setReferences(List<String> references)
    {
        this._references = references;
    }

    /**
     * @return the target
     */
    public StoreElementTarget getTarget()
    {
        return _target;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(StoreElementTarget target)
    {
        this._target = target;
    }

    /**
     * @return the images
     */
    public List<String> getImages()
    {
        return _images;
    }

    /**
     * @param images the images to set
     */
    public void setImages(List<String> images)
    {
        this._images = images;
    }

    /**
     * @return the render
     */
    public StoreElementRender getRender()
    {
        return _render;
    }

    /**
     * @param render the render to set
     */
    public void setRender(StoreElementRender render)
    {
        this._render = render;
    }

    public String getImagesString()
    {
        return _imagesString;
    }

    public void setImagesString(String imagesString)
    {
        this._imagesString = imagesString;
    }

    public String getExtraFieldsString()
    {
        return _extraFieldsString;
    }

    public void setExtraFieldsString(String extraFieldsString)
    {
        this._extraFieldsString = extraFieldsString;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{").append(LOG_TAG).append(" - ");
        sb.append("id:").append(_id).append(" ");
        sb.append("height:").append(_height).append(" ");
        sb.append("type:").append(_type).append(" ");
        sb.append("metadata size:").append(_extraFields == null
                ? "null"
                : _extraFields.size());

        sb.append("}");
        return sb.toString();
    }
}
