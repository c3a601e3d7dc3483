package flipboard.json;

import com.google.gson.reflect.TypeToken;

/**
 * Create it as an anonymous subclass, for example new TypeReference<List<Item>>() {}, so the type
 * argument survives erasure.
 */
public class TypeReference<T> extends TypeToken<T> {
}
