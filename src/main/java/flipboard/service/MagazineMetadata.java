/*
 * Loads a magazine's metadata map from the database row whose id matches the magazine, in the
 * table named by its label, and caches it. getMetadata starts fetchMetadata while the map is
 * unset, and loadMetadata can also fill it directly from JSON bytes. A missing row, a null blob or
 * a query error leaves an empty map, so getBoolean and getMap then return their defaults.
 */
package flipboard.service;

import android.support.v4.util.ArrayMap;

import flipboard.json.Json;
import flipboard.toolbox.Format;
import flipboard.toolbox.Util;
import flipboard.util.Log;

import java.util.Map;

/**
 * Metadata about a magazine, stored as a JSON blob in the database and fetched on demand.
 */
public class MagazineMetadata {
    static final Log log = FlipboardManager.getInstance().getServiceLog();

    LabeledItem magazine;
    Map<String, Object> metadata;

    public MagazineMetadata(LabeledItem magazine) {
        this.magazine = magazine;
    }

    private Map<String, Object> getMetadata() {
        if (metadata == null)
            fetchMetadata();
        return metadata;
    }

    public void loadMetadata(byte[] data) {
        if (data != null) {
            metadata = Json.fromBytes(data, Map.class);
        } else {
            metadata = new ArrayMap<>();
        }
    }

    private void fetchMetadata() {
        FlipboardManager.getInstance().useTable(magazine.getLabel(), new DatabaseHandler() {
            @Override
            public void createTable() {
                try {
                    query(Format.format("select metadata from %s where id=?", tableName), String.valueOf(magazine.getId()));
                    if (cursor.moveToNext()) {
                        loadMetadata(getBlob("metaData"));
                    }
                } catch (Exception x) {
                    log.warn("Unexpected exception: %s loading %s.%d.metadata", x, tableName, magazine.getId());
                }
                // The empty-map fallback keeps later reads from retrying the table or failing on a
                // null map.
                if (metadata == null)
                    metadata = new ArrayMap<>();
            }
        });
    }

    public boolean getBoolean(String key) {
        return Util.getBoolean(getMetadata(), key, false);
    }

    public Map<String, Object> getMap(String key) {
        return Util.getMap(getMetadata(), key);
    }

    @Override
    public boolean equals(Object o) {
        // Comparing loads the metadata of both objects, which can query the database for each.
        return o instanceof MagazineMetadata && getMetadata().equals(((MagazineMetadata) o).getMetadata());
    }

    @Override
    public String toString() {
        // Reading the map field directly keeps toString from starting a database fetch.
        return metadata == null ? "<not loaded>" : Json.toJson(metadata);
    }
}
