package com.ralvavan.dp.reader.model.actions;

import java.io.Serializable;

/**
 * An action of the document (go to a page, show an element, play a media ...): its type and its target,
 * named by content id, group id or channel.
 */
public class AveActionDescription implements Serializable {

    /**
     * What started the action.
     */
    public enum TriggerType {
        Tap, FinishedGoToArticlePage
    }

    private final int _type;
    private String _typeId;
    private String _contentID;
    private String _groupID;
    private int _channel = -1;
    private TriggerType _triggerType = TriggerType.Tap;

    public AveActionDescription(int type) {
        _type = type;
    }

    public int getType() {
        return _type;
    }

    public String getTypeId() {
        return _typeId;
    }

    public String getContentID() {
        return _contentID;
    }

    public void setContentId(String contentID) {
        _contentID = contentID;
    }

    public String getGroupID() {
        return _groupID;
    }

    public void setGroupID(String groupID) {
        _groupID = groupID;
    }

    public int getChannel() {
        return _channel;
    }

    public void setChannel(int channel) {
        _channel = channel;
    }

    public void setTriggerType(TriggerType triggerType) {
        _triggerType = triggerType;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type=" + _type + ", content=" + _contentID + "]";
    }
}
