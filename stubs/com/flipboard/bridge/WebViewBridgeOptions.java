// Stands in for the maker's web-view bridge library: how a bridge turns values into the JSON it
// sends to its web view and the JSON it gets back into values.
package com.flipboard.bridge;

public interface WebViewBridgeOptions {
    <T> String toJson(T src);

    <T> T fromJson(String json, Class<T> classOfT);
}
