/*
 * Mutable model of one layout element. It keeps its frame relative to the page together with the
 * page size that frame was measured against, and its parent page, actions, groups, animation,
 * injected state and status. Page.addLayoutElement sets the parent page, and the lists are
 * returned live for callers to fill.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of a layout element: its place on the page, its actions, animation and state.
 */
public class LayoutElementDescription {

    private String _id;
    private Page _parentPage;
    /**
     * Starts as an empty rectangle, and the page size stays null until setRelativeFrame is called.
     */
    private Constants.Rect _relativeFrame = new Constants.Rect();
    private Constants.Size _originalPageSize;
    private final Constants.Rect _nonPageRelativeBounds = new Constants.Rect();
    private final List<AveActionDescription> _aveActions = new ArrayList<>();
    private final List<String> _groupsIDs = new ArrayList<>();
    private AnimationDescription _animationDescription;
    private LayoutElementState _injectedState;
    private final Status _status = new Status();
    private boolean _hidden;
    private boolean _persistent;
    private int _channel = -1;

    public String getID() {
        return _id;
    }

    public void setID(String id) {
        _id = id;
    }

    public Page getParentPage() {
        return _parentPage;
    }

    public void setParentPage(Page parentPage) {
        _parentPage = parentPage;
    }

    public Constants.Rect getRelativeFrame() {
        return _relativeFrame;
    }

    public Constants.Size getOriginalPageSize() {
        return _originalPageSize;
    }

    public void setRelativeFrame(Constants.Rect relativeFrame, Constants.Size originalPageSize) {
        // The frame is copied into a fresh Rect, so later changes to the caller's rectangle don't
        // move the element; the page size is kept by reference.
        _relativeFrame = new Constants.Rect();
        _relativeFrame.set(relativeFrame);
        _originalPageSize = originalPageSize;
    }

    /**
     * Returned live: callers change the bounds through this object, since the field itself is
     * never replaced.
     */
    public Constants.Rect getNonPageRelativeBounds() {
        return _nonPageRelativeBounds;
    }

    public List<AveActionDescription> getAllAveActions() {
        return _aveActions;
    }

    public void addAveAction(AveActionDescription aveAction) {
        _aveActions.add(aveAction);
    }

    public List<String> getGroupsIDs() {
        return _groupsIDs;
    }

    public AnimationDescription getAnimationDescription() {
        return _animationDescription;
    }

    public LayoutElementState getInjectedState() {
        return _injectedState;
    }

    public void injectState(LayoutElementState state) {
        // Replaces any earlier state, and null clears it.
        _injectedState = state;
    }

    public Status getStatus() {
        return _status;
    }

    public boolean isHidden() {
        return _hidden;
    }

    /**
     * @return the channel actions can address the element by, or -1
     */
    public int getChannel() {
        return _channel;
    }

    public boolean isPersistent() {
        return _persistent;
    }

    @Override
    public String toString() {
        // Example: an LEPDFDescription with id p1-pdf prints as LEPDFDescription[p1-pdf].
        return getClass().getSimpleName() + "[" + _id + "]";
    }
}
