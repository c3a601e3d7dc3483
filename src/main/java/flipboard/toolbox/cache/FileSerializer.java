package flipboard.toolbox.cache;

import java.io.File;
import java.lang.reflect.Type;

/**
 * Serializer that knows how to read and write to files.
 */
public interface FileSerializer {
    <T> T read(File file, Class<T> type);
    <T> T read(File file, Type typeOfT);
    /**
     * Writes obj to file; failure handling is the implementation's.
     */
    void write(File file, Object obj);
}
