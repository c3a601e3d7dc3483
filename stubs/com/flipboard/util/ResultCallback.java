// Stands in for the maker's web-view bridge library: receives the answer to a query sent to the web view.
package com.flipboard.util;

public interface ResultCallback<T> {
    void onResult(T result);
}
