/*
 * Shows and edits the settings of one signed-in service account, with the account picked by the
 * launching intent's extras. onCreate fills the header from those extras, then populateSettings
 * finds a settings class by reflection from the account id and adds one row per public field.
 * Boolean fields get a checkbox and enum fields get a value label plus a single-choice dialog.
 * Each change is written both to the SharedPreferences that Settings returns for that class and to
 * the static field itself. Labels come from the class's STRINGS map of string resource ids, and
 * the button at the bottom opens a sign-out confirmation.
 */
package flipboard.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.settings.Settings;
import flipboard.toolbox.Format;
import flipboard.util.ImageLoader;
import flipboard.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

public class ServiceSettingsActivity extends BaseActivity {
    String accountId;
    private Class settingsClass;
    SharedPreferences prefs;
    private ViewGroup itemsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have decided to finish during super.onCreate; building the UI
        // then would be wasted work.
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        // Every later step reads these extras, so the screen closes at once when the intent
        // carries none.
        if (extras == null) {
            finish();
            return;
        }
        setContentView(R.layout.service_settings);
        if (FlipboardManager.getInstance().isTablet()) {
            // On tablets the window gets a fixed width from a dimension resource, and its height
            // wraps the content.
            getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.service_login_webview_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        FLToolbar toolbar = getToolbar();
        setToolbar(toolbar);
        toolbar.setTitle(extras.getString("account_name"));

        // populate the service info
        ImageView icon = (ImageView) findViewById(R.id.service_settings_image);
        ImageLoader.with(this).request().url(extras.getString("account_image")).placeholder(R.drawable.avatar_default).into(icon);
        ((FLStaticTextView) findViewById(R.id.service_settings_username)).setText(extras.getString("account_username"));
        // populateSettings depends on accountId, so it must be set before that call.
        accountId = extras.getString("account_id");
        itemsContainer = (ViewGroup) findViewById(R.id.service_settings_items);
        populateSettings();
        findViewById(R.id.service_settings_create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unregisterReceivers();
            }
        });
    }

    /**
     * Load account-specific settings and add ui for interacting with the settings
     */
    private void populateSettings() {
        // The settings class name is the account id with its first letter upper-cased, so "foo"
        // becomes "flipboard.settings.Foo". accountId must be non-null and non-empty, because this
        // line runs before the try block.
        String classname = Format.format("flipboard.settings.%s%s",
                accountId.substring(0,1).toUpperCase(),
                accountId.substring(1));
        try {
            settingsClass = Class.forName(classname);
            prefs = Settings.getPrefsFor(settingsClass);
            // getFields returns only public fields, inherited ones included. The null receivers
            // used below mean these fields are read and written as statics.
            Field[] fields = settingsClass.getFields();
            for (final Field field : fields) {
                final String fieldName = field.getName();
                final Class fieldTypeClass = field.getType();
                if (fieldName.equals("STRINGS")) {
                    // TODO: don't hard code skip rule
                    continue;
                }
                // Every field except STRINGS gets a row. A field that is neither boolean nor enum
                // shows only its label. An exception from any field ends the loop, and rows
                // already added stay.
                View v = getLayoutInflater().inflate(R.layout.settings_click_row, null);
                FLTextView2 text = (FLTextView2) v.findViewById(R.id.settings_click_row_text);
                final FLTextView2 value = (FLTextView2) v.findViewById(R.id.settings_click_row_text_value);
                final CheckBox box = (CheckBox) v.findViewById(R.id.settings_click_row_checkbox);
                View image = v.findViewById(R.id.settings_click_row_image);
                image.setVisibility(View.GONE);
                text.setText(onSignInFailure(field.getName()));
                if (fieldTypeClass == boolean.class) {
                    box.setVisibility(View.VISIBLE);
                    // The checkbox starts from the field's current static value, not from the
                    // stored preference.
                    box.setChecked(field.getBoolean(null));
                    box.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // While the alternate flow flag is set, a toggle is neither stored nor
                            // applied to the field.
                            if (flipboardManager.getHasAlternateFlow()) {
                                return;
                            }
                            prefs.edit().putBoolean(fieldName, box.isChecked()).apply();
                            setBooleanSetting(field, box.isChecked());
                        }
                    });
                } else if (fieldTypeClass.isEnum()) {
                    // The row's value label shows the enum constant the field holds when the
                    // screen is built. After a choice it is refreshed in the dialog callback.
                    value.setText(getEnumLabel(fieldTypeClass, field.get(null)));
                    value.setVisibility(View.VISIBLE);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FLAlertDialog.AlertDialogBuilder builder = new FLAlertDialog.AlertDialogBuilder(ServiceSettingsActivity.this);
                            builder.setTitle(onSignInFailure(field.getName()));
                            // The value is read again on every open so the dialog preselects the
                            // latest choice. Enum constants are singletons, so the == test below
                            // is enough, and with no match index 0 stays selected.
                            Object current = getSettingValue(field);
                            final Object[] enumValues = fieldTypeClass.getEnumConstants();
                            String[] labels = new String[enumValues.length];
                            int currentIndex = 0;
                            for (int i = 0; i < enumValues.length; i++) {
                                if (enumValues[i] == current) {
                                    currentIndex = i;
                                }
                                labels[i] = getEnumLabel(fieldTypeClass, enumValues[i]);
                            }
                            builder.setSingleChoiceItems(labels, currentIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    Object selected = enumValues[which];
                                    // The choice is stored by toString(), which is the constant's
                                    // name unless the enum overrides it.
                                    prefs.edit().putString(fieldName, selected.toString()).apply();
                                    setSetting(field, selected);
                                    dismissDialog(dialogInterface);
                                    value.setText(getEnumLabel(fieldTypeClass, selected));
                                }
                            });
                            showDialogBuilder(builder);
                        }
                    });
                }
                itemsContainer.addView(v);
            }
        } catch (Exception e) {
            Log.MAIN.warnThrowable(e);
        }
    }

    /**
     * Looks up the label for key under the name "<accountId>_<key>". For account "bar" and key
     * "foo" it reads STRINGS.get("bar_foo") as a string resource id. If that entry is missing,
     * unboxing the null throws, the exception is caught, and the method returns "label: bar_foo".
     */
    String onSignInFailure(String key) {
        String classname = key;
        try {
            // The prefixed name is assigned inside the try, so the warning and the fallback text
            // use it.
            classname = accountId + "_" + key;
            Field stringsField = settingsClass.getDeclaredField("STRINGS");
            Map<String, Integer> strings = (Map<String, Integer>) stringsField.get(null);
            return getString(strings.get(classname));
        } catch (Exception e) {
            // no label resource for this key
        }
        Log.MAIN.warn("Error looking up label for %s", classname);
        return "label: " + classname;
    }

    /**
     * Turns an enum value into a label key. The simple type name is cut after the last '.' or '$',
     * so for a nested type Foo$Mode and the value HIGH the key is "Mode_HIGH", which
     * onSignInFailure then prefixes with the account id.
     */
    String getEnumLabel(Class enumType, Object o) {
        String className = enumType.getName();
        className = className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
        return onSignInFailure(Format.format("%s_%s", className, o));
    }

    void setBooleanSetting(Field f, boolean value) {
        try {
            // A null receiver sets the static field. A failure is logged only, so the preference
            // stays written even if the field keeps its old value.
            f.setBoolean(null, value);
        } catch (Exception e) {
            Log.MAIN.warn("Failed to set setting %s to %s", f, value);
        }
    }

    void setSetting(Field f, Object value) {
        try {
            f.set(null, value);
        } catch (Exception e) {
            Log.MAIN.warn("Failed to set setting %s to %s", f, value);
        }
    }

    /**
     * On failure this returns a String, which never equals an enum constant, so the dialog falls
     * back to index 0.
     */
    Object getSettingValue(Field f) {
        try {
            return f.get(null);
        } catch (Exception e) {
            Log.MAIN.warn("Failed to get setting value for %s", f);
        }
        return "value: " + f.getName();
    }

    /*
     * Sign out
     */
    void unregisterReceivers() {
        // Asks the user to confirm sign-out for this account, showing the service name from the
        // current user's account in the title and message.
        final String serviceName = FlipboardManager.getInstance().getUser().getAccountForService(accountId).getName();
        OptionDialogFragment fragment = new OptionDialogFragment();
        fragment.setNegativeTextRes(R.string.cancel_button);
        fragment.setTitle(Format.format(getString(R.string.confirm_sign_out_title_format), serviceName));
        fragment.setPositiveTextRes(R.string.sign_out);
        fragment.setMessage(Format.format(getString(R.string.confirm_sign_out_msg_format), serviceName));
        fragment.setListener(new DialogListenerAdapter() {
            @Override
            public void onPositiveClick(android.support.v4.app.DialogFragment dialog) {
                // RESULT_OK tells the caller the account was signed out. logoutService runs after
                // finish() has been requested.
                setResult(RESULT_OK);
                finish();
                FlipboardManager.getInstance().logoutService(accountId);
            }
        });
        fragment.show(getSupportFragmentManager(), "sign_out");
    }

    @Override
    public String getScreenName() {
        return "service_settings";
    }
}
