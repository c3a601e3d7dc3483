// Stands in for the maker's web-view bridge library: the bridge options under the name FlipmagBridge
// calls them, the same JSON conversion as com.flipboard.bridge.WebViewBridgeOptions.
package com.flipboard.a;

import com.flipboard.bridge.WebViewBridgeOptions;

public interface d extends WebViewBridgeOptions {
}
