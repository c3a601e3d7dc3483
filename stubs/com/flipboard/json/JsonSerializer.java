// Stands in for the maker's JSON library: the serializer that the app's Json helper is given.
package com.flipboard.json;

public interface JsonSerializer {
    <T> T fromJson(String json, Class<T> type);

    String toJson(Object value);
}
