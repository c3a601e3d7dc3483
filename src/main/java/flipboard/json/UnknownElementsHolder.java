package flipboard.json;

import java.util.Map;

/**
 * Your class needs to implement this interface in order to collect unknown elements.
 */
public interface UnknownElementsHolder {

    /**
     * Returns consumed unknown json elements
     *
     * @return Map<String, Object> unknownElements
     */
    Map<String, Object> getUnknownElements();

    /**
     * Holds unknown json elements.
     */
    void setUnknownElements(Map<String, Object> unknownElements);
}
