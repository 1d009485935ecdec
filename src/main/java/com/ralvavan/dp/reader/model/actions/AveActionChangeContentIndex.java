package com.ralvavan.dp.reader.model.actions;

/**
 * Changes the content index of an element (an image collection): to an index, or to the next or previous one.
 */
public class AveActionChangeContentIndex extends AveActionDescription {

    public enum Direction {
        NONE, NEXT, PREVIOUS
    }

    private int _index;
    private Direction _direction = Direction.NONE;

    public AveActionChangeContentIndex() {
        super(802);
    }

    public int getIndex() {
        return _index;
    }

    public void setIndex(int index) {
        _index = index;
    }

    public Direction getDirection() {
        return _direction;
    }

    public void setDirection(Direction direction) {
        _direction = direction;
    }
}
