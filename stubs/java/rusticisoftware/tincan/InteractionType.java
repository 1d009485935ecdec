/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the interaction types of the cmi.interaction activities.
 */
package rusticisoftware.tincan;

public enum InteractionType {
    CHOICE("choice"),
    FILL_IN("fill-in"),
    MATCHING("matching"),
    OTHER("other");

    private final String _text;

    InteractionType(String text) {
        _text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
