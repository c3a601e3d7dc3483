/*
 * Holds one shared ClientProvider, a NullClientProvider set at class load; the final field cannot
 * be reassigned.
 */
package flipboard.resources;

import flipboard.toolbox.network.ClientProvider;
import flipboard.toolbox.network.NullClientProvider;

public final class ToolboxRegistry {
    public static final ClientProvider instance = new NullClientProvider();
}
