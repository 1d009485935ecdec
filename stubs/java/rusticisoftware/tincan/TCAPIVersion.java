/*
 * Stand-in for the TinCan (xAPI) library rusticisoftware.tincan, which no registry serves: 
 * the xAPI versions.
 */
package rusticisoftware.tincan;

public enum TCAPIVersion {
    V100("1.0.0");

    private final String _text;

    TCAPIVersion(String text) {
        _text = text;
    }

    @Override
    public String toString() {
        return _text;
    }
}
