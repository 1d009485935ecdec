package com.ralvavan.storekit.data.highlightDTO;

import java.util.List;

/**
 * The header of a category or title page: name, description and header images.
 */
public class HighlightViewDTO {

    private final String _id;
    private String _title;
    private String _description;
    private List<String> _backImageIdsList;
    private int _height;

    public HighlightViewDTO(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public List<String> getBackImageIdsList() {
        return _backImageIdsList;
    }

    public void setBackImageIdsList(List<String> backImageIdsList) {
        _backImageIdsList = backImageIdsList;
    }

    /**
     * @return the height of the header in pixels, 0 for the default
     */
    public int getHeight() {
        return _height;
    }

    public void setHeight(int height) {
        _height = height;
    }
}
