/*
 * Holds a location type and a location, both as strings, for action type 834. When parsed, the
 * type defaults to the string "0" and the location must be present.
 */
package com.ralvavan.dp.reader.model.actions;

/**
 * Goes to a reader location.
 */
public class AveActionGoToLocation extends AveActionDescription {

    private String _locationType;
    private String _location;

    public AveActionGoToLocation() {
        super(834);
    }

    public String getLocationType() {
        return _locationType;
    }

    public void setLocationType(String locationType) {
        _locationType = locationType;
    }

    public String getLocation() {
        return _location;
    }

    public void setLocation(String location) {
        _location = location;
    }
}
