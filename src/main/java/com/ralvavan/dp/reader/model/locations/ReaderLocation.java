package com.ralvavan.dp.reader.model.locations;

import java.io.Serializable;

/**
 * A place to open the reader at: a location type (page, article, anchor ...) and its value.
 */
public class ReaderLocation implements Serializable {

    public static final int LOCATION_TYPE_PAGE = 0;
    public static final int LOCATION_TYPE_ARTICLE = 1;
    public static final int LOCATION_TYPE_ANCHOR = 2;
    public static final int LOCATION_TYPE_SCENE = 3;
    public static final int LOCATION_TYPE_ELEMENT = 4;

    private final int _locationType;
    private String _location;
    private String _readerId;

    public ReaderLocation(int locationType) {
        _locationType = locationType;
    }

    /**
     * @param locationType the type as a decimal string; an unreadable one gives a page location
     */
    public static ReaderLocation createReaderLocationFromInteger(String locationType) {
        int type;
        try {
            type = Integer.parseInt(locationType);
        } catch (NumberFormatException e) {
            type = LOCATION_TYPE_PAGE;
        }
        return new ReaderLocation(type);
    }

    public int getLocationType() {
        return _locationType;
    }

    public String getLocation() {
        return _location;
    }

    public void setLocation(String location) {
        _location = location;
    }

    public void setReaderId(String readerId) {
        _readerId = readerId;
    }
}
