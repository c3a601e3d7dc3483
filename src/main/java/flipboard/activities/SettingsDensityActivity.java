/*
 * Lets the user choose a story density (prominence override), both for the account as a whole and
 * for one section. unregisterReceivers rebuilds the sections list: a header row, a global row, and
 * a row for the section named in the intent, or the cover stories section by default, if the user
 * has it. DensityAdapter flattens all sections' rows into one list, and a tap calls the row's
 * onSelected, which opens showDensityDialog. A choice is saved to the section or to the user, then
 * the rows are rebuilt and the adapter is notified. Rows must exist before the adapter is set,
 * since getCount walks them.
 */
package flipboard.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsDensityActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    ArrayList<SettingsSection> sections;
    SharedPreferences prefs;
    DensityAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.settings_screen);
        getToolbar().setTitle(getText(R.string.settings_vc_title));
        ListView listView = (ListView) findViewById(R.id.settings_listview);
        prefs = getSharedPreferences("flipboard_settings", MODE_PRIVATE);
        // sections must be filled before the adapter is attached, because the list calls getCount
        // and getRow at once.
        unregisterReceivers();
        adapter = new DensityAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * One list entry. Header rows use only title and isHeader. Plain rows take their footer and
     * tap action from anonymous subclasses overriding getFooter and onSelected.
     */
    private static class SettingsRow {
        String title;
        String footer;
        String prefKey;
        boolean showCheckbox;
        String imageUrl = null;
        boolean defaultValue;
        boolean isHeader;

        SettingsRow(String title, String footer, String prefKey, boolean showCheckbox, boolean defaultValue) {
            this.title = title;
            this.footer = footer;
            this.prefKey = prefKey;
            this.showCheckbox = showCheckbox;
            this.defaultValue = defaultValue;
        }

        SettingsRow(String title, boolean isHeader) {
            this.title = title;
            this.showCheckbox = false;
            this.isHeader = isHeader;
        }

        /**
         * Builds a row with no footer, no preference key and no checkbox.
         */
        SettingsRow(String title) {
            this(title, null, null, false, false);
        }

        String getTitle() {
            return title;
        }

        // footer as in per row accessory string
        String getFooter() {
            return footer;
        }

        /**
         * Does nothing by default, so taps on header rows have no effect.
         */
        void onSelected() {
        }
    }

    private static class SettingsSection {
        ArrayList<SettingsRow> rows;

        /**
         * Each section starts with its own header row, so headers count toward getCount and
         * getRow.
         */
        public SettingsSection(String title) {
            rows = new ArrayList<SettingsRow>();
            rows.add(new SettingsRow(title, true));
        }
    }

    /**
     * Maps a stored override value to its display label. For null the global row shows "auto" and
     * a section row shows "same as everywhere". "highDensity" and "lowDensity" get their own
     * labels, and any other value, "smartDensity" included, shows "auto".
     */
    public static String getDensityLabel(String value, boolean isGlobal) {
        String highDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_high_density);
        String lowDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_low_density);
        String auto = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_auto_density);
        String sameAsEverywhere = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_same_as_everywhere);

        if (value == null) {
            if (isGlobal) {
                return auto;
            } else {
                return sameAsEverywhere;
            }
        }

        if (value.equals("highDensity")) {
            return highDensity;
        } else if (value.equals("lowDensity")) {
            return lowDensity;
        } else {
            return auto;
        }
    }

    /**
     * Rebuilds every row from current state. The override values are captured as finals when the
     * rows are built, so this must run again after any change for the footers and dialogs to show
     * the new value.
     */
    void unregisterReceivers() {
        sections = new ArrayList<SettingsSection>();

        SettingsSection sectionViewControllerTop = new SettingsSection(getString(R.string.prominence_override_density_display));
        sections.add(sectionViewControllerTop);

        final String overrideType = FlipboardManager.getInstance().getUser().getUserState().state.data.prominenceOverrideType;
        final SettingsRow accountGlobalDensityRow = new SettingsRow(FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_density_global)) {
            @Override
            String getFooter() {
                return getDensityLabel(overrideType, true);
            }

            @Override
            public void onSelected() {
                showDensityDialog(null, overrideType);
            }
        };
        sectionViewControllerTop.rows.add(accountGlobalDensityRow);

        String sectionId = getIntent().getStringExtra("extra_section_id");
        // Without a section id in the intent, the cover stories section is used. Its row is added
        // only if the user has that section.
        if (sectionId == null) {
            sectionId = "auth/flipboard/coverstories";
        }

        final Section section;
        final String sectionCoverstoryOverrideType;
        section = FlipboardManager.getInstance().getUser().findSection(sectionId);
        if (section != null) {
            sectionCoverstoryOverrideType = section.getTocSection().getProminenceOverrideType();
            SettingsRow thisSectionDensityRow = new SettingsRow(Format.format(FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_density_section), section.getDisplayTitle())) {
                @Override
                String getFooter() {
                    String label = getDensityLabel(sectionCoverstoryOverrideType, false);
                    return label;
                }

                @Override
                public void onSelected() {
                    showDensityDialog(section, sectionCoverstoryOverrideType);
                }
            };
            sectionViewControllerTop.rows.add(thisSectionDensityRow);
        }
    }

    /**
     * With a section, null means "inherit the global setting" and the list has four entries.
     * Without one, null means "auto" and the list has three. The items array lines up with
     * valueList index for index.
     */
    void showDensityDialog(final Section section, String type) {
        OptionDialogFragment fragment = new OptionDialogFragment();
        String highDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_high_density);
        String lowDensity = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_low_density);
        String auto = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_auto_density);
        String sameAsEverywhere = FlipboardManager.getInstance().getResources().getString(R.string.prominence_override_same_as_everywhere);


        final List<String> valueList;
        final String[] items;
        if (section != null) {
            valueList = Arrays.asList(null, "smartDensity", "highDensity", "lowDensity");
            items = new String[] { sameAsEverywhere, auto, highDensity, lowDensity };
        } else {
            valueList = Arrays.asList(null, "highDensity", "lowDensity");
            items = new String[] { auto, highDensity, lowDensity };
        }

        // List.indexOf accepts null, so an unset value selects index 0. A value not in the list,
        // such as "smartDensity" in the global dialog, gives -1. For a section holding
        // "highDensity" the index is 2, and choosing index 3 stores "lowDensity".
        final int selectedIndex = valueList.indexOf(type);
        fragment.setItems(items, selectedIndex);
        fragment.setTitle(FlipboardManager.getInstance().getAppContext().getString(R.string.prominence_override_density_display));

        fragment.setListener(new DialogListenerAdapter() {
            @Override
            public void onItemSelected(android.support.v4.app.DialogFragment dialog, int which) {
                super.onItemSelected(dialog, which);

                // Re-picking the preselected entry saves nothing. With index -1, any pick is
                // saved.
                if (which != selectedIndex) {
                    if (section != null) {
                        section.getTocSection().setProminenceOverrideType(valueList.get(which));
                        // A section change is written to its table-of-contents entry and saved
                        // immediately. A global change goes through the user object.
                        section.saveChangesNow();
                    } else {
                        FlipboardManager.getInstance().getUser().setProminenceOverride(valueList.get(which));
                    }
                }

                // Rows are rebuilt whether or not anything was saved.
                unregisterReceivers();
                adapter.notifyDataSetChanged();
            }
        });
        fragment.showInActivity(this, "display_options");
    }

    class DensityAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            // Two view types, header (0) and click row (1), so a recycled convertView always comes
            // from the matching layout.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return getRow(position);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            SettingsRow row = getRow(position);
            if (row.isHeader) {
                return 0;
            }
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SettingsRow row = getRow(position);
            if (row.isHeader) {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.settings_row_header, null);
                }
                FLStaticTextView textView = (FLStaticTextView) convertView.findViewById(R.id.title);
                if (textView == null) {
                    return convertView;
                }
                // Header titles are shown upper-cased.
                textView.setText(row.title.toUpperCase());
            } else {
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.settings_click_row, null);
                }
                FLTextView2 textView = (FLTextView2) convertView.findViewById(R.id.settings_click_row_text);
                if (textView == null) {
                    return convertView;
                }
                textView.setText(row.getTitle());
                FLTextView2 textView2 = (FLTextView2) convertView.findViewById(R.id.settings_click_row_footer);
                if (textView2 != null) {
                    String footer = row.getFooter();
                    // A null footer hides the footer view. The overridden rows always return a
                    // label.
                    if (footer != null) {
                        textView2.setText(footer);
                        textView2.setVisibility(View.VISIBLE);
                    } else {
                        textView2.setVisibility(View.GONE);
                    }
                }
                FLMediaView image = (FLMediaView) convertView.findViewById(R.id.settings_click_row_image);
                // Recycled views may hold a checkbox listener from an earlier row, so both
                // branches reset the checkbox. INVISIBLE keeps the row's layout width unchanged.
                if (row.showCheckbox) {
                    final CheckBox box = (CheckBox) convertView.findViewById(R.id.settings_click_row_checkbox);
                    box.setVisibility(View.VISIBLE);
                    // The checkbox state comes from the "flipboard_settings" preferences under the
                    // row's key, using the row's default when the key is unset.
                    box.setChecked(prefs.getBoolean(row.prefKey, row.defaultValue));
                    box.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (flipboardManager.getHasAlternateFlow()) {
                                return;
                            }
                            prefs.edit().putBoolean(row.prefKey, box.isChecked()).apply();
                        }
                    });
                } else {
                    CheckBox box = (CheckBox) convertView.findViewById(R.id.settings_click_row_checkbox);
                    box.setOnClickListener(null);
                    box.setVisibility(View.INVISIBLE);
                }
                if (row.imageUrl != null) {
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    ImageLoader.with(SettingsDensityActivity.this).url(row.imageUrl).into(image);
                    image.setVisibility(View.VISIBLE);
                } else {
                    image.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public int getCount() {
            // Counts all rows, headers included. One section with a header, a global row and a
            // section row gives 3.
            int count = 0;
            for (SettingsSection section : sections) {
                count += section.rows.size();
            }
            return count;
        }

        /**
         * Walks the sections, subtracting each section's size from i until the index falls inside
         * one. For sizes [3, 2] and i = 4, the first section leaves i = 1, so row 1 of the second
         * section is returned. An index past the end returns null.
         */
        public SettingsRow getRow(int i) {
            SettingsRow row = null;
            boolean found = false;
            for (int sectionIndex = 0; sectionIndex < sections.size() && !found; sectionIndex++) {
                SettingsSection section = sections.get(sectionIndex);
                if (section.rows.size() > i) {
                    row = section.rows.get(i);
                    found = true;
                } else {
                    i -= section.rows.size();
                }
            }
            return row;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        adapter.getRow(i).onSelected();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result code 10 makes the screen rebuild its rows and refresh the list.
        if (resultCode == 10) {
            unregisterReceivers();
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public String getScreenName() {
        return "settings_density";
    }
}
