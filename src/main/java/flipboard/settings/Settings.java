/*
 * Loads static settings fields from a private SharedPreferences file named after the settings
 * class. init walks the public fields by reflection and overwrites boolean and enum fields only
 * when a value is stored, so declared defaults survive otherwise.
 */
package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.service.FlipboardManager;
import flipboard.util.Log;

import java.lang.reflect.Field;

public class Settings {
    public static SharedPreferences getPrefsFor(Class clazz) {
        return FlipboardManager.getInstance().getAppContext().getSharedPreferences(clazz.getName(), Context.MODE_PRIVATE);
    }

    public static void init(Class clazz) {
        SharedPreferences tempPrefs = getPrefsFor(clazz);
        try {
            Class settingsClass = clazz;
            // Passing null as the target works only for static fields. Any exception from
            // reflection or from the lookups ends the whole loop at the catch, leaving later
            // fields at their defaults.
            for (Field field : settingsClass.getFields()) {
                Class fieldType = field.getType();
                String key = field.getName();
                if (fieldType == boolean.class) {
                    if (tempPrefs.contains(key)) {
                        field.setBoolean(null, tempPrefs.getBoolean(key, false));
                    }

                } else if (fieldType.isEnum()) {

                    if (tempPrefs.contains(key)) {
                        // A stored name that matches no constant makes valueOf throw, so the
                        // remaining fields are not loaded.
                        Enum value = Enum.valueOf(fieldType, tempPrefs.getString(key, null));
                        if (value != null) {
                            field.set(null, value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.MAIN.errorThrowable(e);
        }
    }
}
