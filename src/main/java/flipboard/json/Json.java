/*
 * Keeps one process-wide Gson and wraps it in read and write helpers for strings, streams, bytes
 * and files. Most helpers catch every Throwable, print it and return null (fromJsonList returns an
 * empty list), so callers see failures only as missing results. init builds that Gson and
 * registers, for each UnknownElementsHolder class it is given, an adapter that carries JSON
 * members the class does not declare through a read and a later write. The adapter leans on a
 * second Gson whose Map deserializer turns JSON into nested ArrayMaps, Lists, Booleans, Strings
 * and BigInteger or BigDecimal numbers. init must run first; until then gson is null.
 */
package flipboard.json;

import android.support.v4.util.ArrayMap;

import com.flipboard.json.JsonSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Json {

    /**
     * Shared by every adapter to turn raw JSON into a JsonElement tree before converting it to a
     * map.
     */
    private static final JsonParser parser = new JsonParser();

    /**
     * Null until init runs, and replaced on each call to init, so adapters registered earlier are
     * dropped.
     */
    private static Gson gson;

    private static JsonSerializer jsonSerializer;

    public static Gson getGson() {
        return gson;
    }

    /**
     * Sets the serializer that the app hands to libraries which read and write JSON on its behalf.
     */
    public static void setJsonSerializer(JsonSerializer serializer) {
        jsonSerializer = serializer;
    }

    @SafeVarargs
    public static void init(Class<? extends UnknownElementsHolder>... typeAdapterClasses) {
        GsonBuilder builder = new GsonBuilder();
        // Writes characters such as < > & and = as they are instead of as unicode escapes.
        builder.disableHtmlEscaping();

        // One map Gson is shared by every adapter. It has no holder adapters, so an adapter can
        // serialize its object through it reflectively without calling itself again.
        Gson mapGson = buildMapGson();

        for (Class<? extends UnknownElementsHolder> typeAdapterClass : typeAdapterClasses) {
            TypeAdapter gsonAdapter = new GsonFieldAdapter(typeAdapterClass, mapGson);
            builder.registerTypeAdapter(typeAdapterClass, gsonAdapter);
        }

        gson = builder.create();
    }

    private static Gson buildMapGson() {
        GsonBuilder mapBuilder = new GsonBuilder();
        mapBuilder.disableHtmlEscaping();
        mapBuilder.registerTypeAdapter(Map.class, new JsonDeserializer<Map>() {
            @Override
            public Map deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // getAsJsonObject throws for anything but a JSON object, so a Map field bound to
                // an array or string fails to parse.
                return toMap(json.getAsJsonObject());
            }
        });
        return mapBuilder.create();
    }


    /**
     * Copies each member, converting its value through toValue so nested objects and arrays become
     * maps and lists at every depth.
     */
    private static Map<String, Object> toMap(JsonObject object) {
        ArrayMap<String, Object> map = new ArrayMap<String, Object>();

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            map.put(entry.getKey(), toValue(entry.getValue()));
        }

        return map;
    }


    private static Object toValue(JsonElement value) {
        if (value.isJsonObject()) {
            return toMap(value.getAsJsonObject());
        } else if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            List list = new ArrayList(array.size());
            for (JsonElement element : array) {
                list.add(toValue(element));
            }
            return list;
        } else if (value.isJsonNull()) {
            // A JSON null becomes a Java null, so the key stays in the map with a null value.
            return null;
        } else {
            JsonPrimitive primitive = value.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isString()) {
                return primitive.getAsString();
            } else {
                // 大数字
                String number = primitive.getAsString();
                // Whole numbers parse as BigInteger, so 42 gives BigInteger 42; 1.5 or 1e3 throws
                // NumberFormatException and becomes BigDecimal 1.5 or 1E+3. Numbers never become
                // Integer or Double here.
                try {
                    BigInteger bigInteger = new BigInteger(number);
                    return bigInteger;
                } catch (NumberFormatException e) {
                    return new BigDecimal(number);
                }
            }
        }
    }

    /**
     * Deserialize a JSON string into an object of the specified class
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        // Malformed input and the JSON literal null both give null, so callers cannot tell them
        // apart.
        try {
            return gson.fromJson(json, cls);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static <T> T fromStream(InputStream inputStream, Class<T> cls) {
        try {
            // The reader uses the platform default charset, and the stream is closed in the
            // finally block whether parsing succeeds or fails.
            return gson.fromJson(new InputStreamReader(inputStream), cls);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * Deserialize a JSON string into an object of the specified TypeReference
     */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return gson.fromJson(json, type.getType());
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static <T> T fromStream(InputStream inputStream, TypeReference<T> type) {
        try {
            return gson.fromJson(new InputStreamReader(inputStream), type.getType());
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        return null;
    }

    public static <T> T fromBytes(byte[] bytes, TypeReference<T> type) {
        return fromStream(new ByteArrayInputStream(bytes), type);
    }


    public static <T> T fromBytes(byte[] bytes, Class<T> cls) {
        return fromStream(new ByteArrayInputStream(bytes), cls);
    }

    /**
     * Deserialize a JSON string into a list of the specified TypeReference
     */
    public static <T> List<T> fromJsonList(String json, TypeReference<List<T>> typeRef) {
        // Returns an immutable empty list on failure, but null when the JSON is the literal null.
        try {
            return gson.fromJson(json, typeRef.getType());
        } catch (Throwable t) {
            t.printStackTrace();
            return Collections.emptyList();
        }
    }

    public static <T> T readFile(File file, Class<T> cls) {
        // Starts as null so the finally block can still run closeQuietly when the FileReader
        // constructor throws for a missing file.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return gson.fromJson(reader, cls);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return null;
    }

    public static <T> T readFileType(File file, Type type) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            return gson.fromJson(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeQuietly(reader);
        }
        return null;
    }

    public static <T> T fromStreamType(InputStream inputStream, Type type) {
        try {
            return gson.fromJson(new InputStreamReader(inputStream), type);
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            closeQuietly(inputStream);
        }
        return null;
    }

    public static <T> T fromBytesType(byte[] bytes, Type type) {
        // Unlike the other helpers it has no catch, so parse errors reach the caller.
        return gson.fromJson(new InputStreamReader(new ByteArrayInputStream(bytes)), type);
    }

    public static <T> LineIterator<T> lineIterator(InputStream inputStream, Class<T> type) {
        // The reader belongs to the returned iterator; the caller must call close on it to release
        // the stream.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        try {
            return new LineIterator.ReaderIterator<>(reader, type);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return new LineIterator.EmptyIterator<>();
    }

    /**
     * Serialize an object into a JSON String
     */
    public static String toJson(Object obj) {
        try {
            return gson.toJson(obj);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Serialize an object into the bytes of a JSON String
     */
    public static byte[] toJsonBytes(Object obj) {
        try {
            // getBytes uses the platform default charset; if serialization throws, the result is
            // null.
            return gson.toJson(obj).getBytes();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Flushes but closes neither the writer nor the stream, so the caller keeps ownership of
     * outputStream.
     */
    public static void writeStream(Object obj, OutputStream outputStream) {
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        try {
            gson.toJson(obj, writer);
            writer.flush();
        } catch (Throwable t) {
            t.printStackTrace();
        }

    }

    public static void writeFile(Object obj, File file) {
        try {
            // mkdirs creates the missing parents and the path itself as a directory. delete then
            // removes that empty directory, or an old file, so createNewFile makes a fresh empty
            // file. If the path is a non-empty directory, delete fails, FileWriter throws, and the
            // error is only printed.
            file.mkdirs();
            file.delete();
            file.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            gson.toJson(obj, writer);
            closeQuietly(writer);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Accepts null so callers can close resources that were never opened; an IOException on close
     * is only printed.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Keeps the unknown JSON elements of a holder across reading and writing.
     */
    private static final class GsonFieldAdapter<T extends UnknownElementsHolder> extends TypeAdapter<T> {

        /**
         * The holder class this adapter reads and writes.
         */
        final Class<T> type;
        /**
         * The map Gson, not Json.gson, which is why the outer field is written qualified below.
         */
        final Gson gson;

        GsonFieldAdapter(Class<T> type, Gson gson) {
            this.type = type;
            this.gson = gson;
        }

        @Override
        public void write(JsonWriter out, T value) {
            if (value == null) {
                Json.gson.toJson(JsonNull.INSTANCE, out);
                return;
            }
            // The unknown map is taken off before serializing. If the holder keeps it in a field,
            // Gson, which skips null fields by default, then won't write it as a nested member.
            Map<String, Object> map = value.getUnknownElements();
            value.setUnknownElements(null);
            String json = gson.toJson(value);
            Map<String, Object> krMap = toMap(parser.parse(json).getAsJsonObject());
            // Unknown entries go in first and declared fields overwrite them. Unknown {a:1, x:2}
            // with fields {a:5} writes {a:5, x:2}, so an edited field beats a stale copy.
            if (map != null && !map.isEmpty()) {
                ArrayMap<String, Object> linkedHashMap = new ArrayMap<>();
                linkedHashMap.putAll(map);
                linkedHashMap.putAll(krMap);
                krMap = linkedHashMap;
            }
            Json.gson.toJson(krMap, Map.class, out);
            // Puts the unknown map back so the object looks unchanged after writing.
            value.setUnknownElements(map);
        }

        @Override
        public T read(JsonReader in) {
            JsonElement element = parser.parse(in);
            if (element.isJsonNull()) {
                return null;
            }
            // The whole object, known members included, becomes the unknown map; write lets
            // declared fields override those copies. A non-object throws here.
            Map<String, Object> map = toMap(element.getAsJsonObject());
            String json = Json.toJson(map);
            // Binding through the map Gson avoids calling this adapter again and still converts
            // Map fields with the map deserializer.
            T fieldObject = gson.fromJson(json, type);
            fieldObject.setUnknownElements(map);
            return fieldObject;
        }
    }

}
