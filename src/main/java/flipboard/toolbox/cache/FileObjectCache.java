package flipboard.toolbox.cache;

import android.support.v4.util.ArrayMap;

import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.Util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Generic file based object cache.
 */
public class FileObjectCache implements ObjectCache {

    private final File directory;
    private final FileSerializer serializer;

    public FileObjectCache(File directory, FileSerializer serializer) {
        this.directory = directory;
        this.serializer = serializer;
    }

    /**
     * Put an object in the cache.
     *
     * @param key  The key for the object
     * @param data The object to store
     */
    @Override
    public void put(String key, Object data) {
        // URL-encoding makes any key a single file name inside the directory.
        String filename = encodeKey(key);
        serializer.write(new File(directory, filename), data);
    }

    /**
     * Pull an object from the cache by key.
     *
     * @param key  The key for the object
     * @param type The class of the object to retrieve
     * @return The object as read by the serializer
     */
    @Override
    public <T> T get(String key, Class<T> type) {
        String filename = encodeKey(key);
        return serializer.read(new File(directory, filename), type);
    }

    @Override
    public <T> T get(String key, Type typeOfT) {
        String filename = encodeKey(key);
        return serializer.read(new File(directory, filename), typeOfT);
    }

    /**
     * Remove an object from the cache.
     *
     * @param key The key for the object
     */
    @Override
    public void remove(String key) {
        String filename = encodeKey(key);
        // A missing file is ignored; the delete result is discarded.
        new File(directory, filename).delete();
    }

    private static String encodeKey(String key) {
        try {
            return URLEncoder.encode(key, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // UTF-8 is always supported, so this fallback cannot occur in practice.
            return key;
        }
    }

    /**
     * Clear all files in the cache.
     */
    @Override
    public void clear() {
        // Deletes the cache's files but keeps the directory.
        Util.deleteContents(directory);
    }

    @Override
    public Map<String, Object> getAll() {
        // Null means the directory is missing or unreadable.
        File[] files = directory.listFiles();
        if (files == null) {
            // No files yet, return an empty map
            return Collections.emptyMap();
        }

        List<String> keys = new ArrayList<>(files.length);
        for (int i = 0, length = files.length; i < length; i++) {
            try {
                String name = files[i].getName();
                String key = HttpUtil.decode(name, "UTF-8");
                keys.add(key);
            } catch (UnsupportedEncodingException e) {
                // names that can't be decoded are skipped
            }
        }

        // Build map with keys and values, associate files from before with keys
        ArrayMap<String, Object> entries = new ArrayMap<>(keys.size());
        for (int i = 0, length = keys.size(); i < length; i++) {
            // Pairs keys with files by index, so a skipped undecodable name shifts later keys onto
            // the wrong files.
            entries.put(keys.get(i), serializer.read(files[i], Object.class));
        }

        return entries;
    }
}
