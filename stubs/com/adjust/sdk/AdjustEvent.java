// Stand-in for the Adjust SDK: an attribution event, named by its token.
package com.adjust.sdk;

public class AdjustEvent {

    /**
     * The token is dropped here, while Adjust keeps it.
     */
    public AdjustEvent(String eventToken) {
    }
}
