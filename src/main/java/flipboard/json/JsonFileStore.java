/*
 * Stores and loads objects as JSON files through Json's file helpers. A read returns null when the
 * file is missing or cannot be parsed, and a write replaces any old file.
 */
package flipboard.json;

import flipboard.toolbox.cache.FileSerializer;

import java.io.File;
import java.lang.reflect.Type;

public class JsonFileStore implements FileSerializer {

    @Override
    public void write(File file, Object object) {
        Json.writeFile(object, file);
    }

    @Override
    public <T> T read(File file, Class<T> type) {
        // Checking existence first returns null for a missing file without a printed stack trace.
        if (file.exists()) {
            return Json.readFile(file, type);
        } else {
            return null;
        }
    }

    @Override
    public <T> T read(File file, Type type) {
        if (file.exists()) {
            return Json.readFileType(file, type);
        } else {
            return null;
        }
    }
}
