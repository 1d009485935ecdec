package com.ralvavan.dp.reader.model;

/**
 * An article of the document: an id, a title and its pages.
 */
public class Article {

    private final String _id;
    private final String _title;
    private final LayoutDescription _layout = new LayoutDescription(LayoutDescription.LAYOUT_ORIENTATION_VERTICAL);

    public Article(String id, String title) {
        _id = id;
        _title = title;
    }

    public String getID() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * @return the layout of the article in the orientation of the given one (one layout serves both)
     */
    public LayoutDescription getLayout(LayoutDescription layout) {
        return _layout;
    }

    public LayoutDescription getLayout() {
        return _layout;
    }
}
