/*
 * Builds a new user's first section list and waits for its first feed to load before opening the
 * main screen. startFirstLaunch checks connectivity, shows a progress dialog and moves the work to
 * an IO thread. There addDefaultSections merges first-run and configured default sections, adds
 * the ones the user lacks, then hands all user sections to subscribeToSections, which refreshes a
 * few of them with FirstLaunchListener watching. The first refreshed section with items finishes
 * the flow on the UI thread, while a section that ends empty shows a failure dialog. The static
 * flags launching and navigated are shared across these steps.
 */
package flipboard.util;

import android.content.DialogInterface;
import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.OptionDialogFragment;
import flipboard.home.TabletTocActivity;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.resources.R;
import flipboard.service.Flap;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.terms.TermsOfUse;
import flipboard.toolbox.Observer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class FirstLaunchHelper {

    /**
     * Read by the listener when navigation happens and then reset to false; while it is true,
     * activation tracking and first-run cleanup are skipped.
     */
    public static boolean launching = false;
    /** Whether the account that the user last signed in with already existed. */
    public static boolean isExistingUser = false;
    /**
     * Makes activation tracking run once per first-launch attempt; addDefaultSections resets it at
     * the start of each attempt.
     */
    private static boolean navigated = false;

    public static void startFirstLaunch(final FlipboardActivity activity) {
        // first make sure we have internet connectivity
        if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
            // With no network the flow stops here: only an error dialog is shown, and neither the
            // preference write nor the background work happens.
            OptionDialogFragment df = new OptionDialogFragment();
            df.setTitleRes(R.string.first_launch_failed_title);
            df.setMessage(activity.getString(R.string.fl_account_login_failed_offline_message));
            df.setNeutralTextRes(R.string.ok_button);
            df.show(activity.getSupportFragmentManager(), "error");
            return;
        }

        activity.progressDialogBuilder().setTitle(R.string.building_your_flipboard).create();

        Runnable startRunnable = new Runnable() {
            @Override
            public void run() {
                addDefaultSections(activity, TermsOfUse.ConfigProvider.getFirstLaunchConfig(), FlipboardManager.getInstance().getFirstRunSections());
            }
        };

        // The fresh_user flag is written before the background work is queued, so it is set even
        // if section loading later fails.
        FlipboardManager.getInstance().getPreferences().edit().putBoolean("fresh_user", true).apply();
        // Adding and refreshing sections run off the UI thread; the listener posts navigation and
        // dialogs back to the UI thread.
        FlipboardManager.getInstance().runOnIo(startRunnable);
    }

    private static void addDefaultSections(FlipboardActivity activity, ConfigFirstLaunch defaultSections,
                                           Set<FirstRunSection> firstRunSections) {
        User user = FlipboardManager.getInstance().getUser();
        navigated = false;

        // Use a list here instead of a set to preserve the order
        List<FirstRunSection> sectionsToAdd = new ArrayList<>(firstRunSections);

        // Phones use the topic-picker defaults when the config provides them; tablets, and configs
        // without them, use DefaultSections.
        List<FirstRunSection> additionalSections = !FlipboardManager.getInstance().isTablet() && defaultSections.TopicPickerDefaultSections != null ? defaultSections.TopicPickerDefaultSections : defaultSections.DefaultSections;

        // Sections the user already follows are inserted from position 2 onward, each after the
        // previous one and clamped to the list end; others are appended. Example: list [A,B,C]
        // with configured X (followed), Y (new), Z (followed) gives [A,B,X,Z,C,Y]; with a one-item
        // list the first insert lands at index 1.
        int indexToInsert = 2;
        for (FirstRunSection section: additionalSections) {
            if (FlipboardManager.getInstance().getUser().findSection(section.remoteid) != null) {
                //insert near the front instead of appending
                int insertIndex = indexToInsert <= sectionsToAdd.size() ? indexToInsert : sectionsToAdd.size();
                sectionsToAdd.add(insertIndex, section);
                indexToInsert++;
            }
            else {
                sectionsToAdd.add(section);
            }
        }

        // Only sections the user does not yet have become Section objects, kept in list order, so
        // already-followed entries are not added a second time.
        List<Section> allAddedSections = new ArrayList<>();
        for (FirstRunSection section : sectionsToAdd) {
            if (FlipboardManager.getInstance().getUser().findSection(section.remoteid) == null) {
                allAddedSections.add(new Section(section, section.title));
            }
        }

        // The index lets only the final addSection call pass true as its third argument; with no
        // new sections the loop does nothing.
        int index = 0;
        for (Section section : allAddedSections) {
            user.addSection(section, true, index == allAddedSections.size() - 1, "firstlaunch", null);
            index++;
        }

        // Make sure we subscribe to the first N sections, including cover stories.
        subscribeToSections(activity, user.sections);
    }



    /**
     * Receives the user's whole section list, not only the sections just added, and marks every
     * one of them as empty before refreshing.
     */
    private static void subscribeToSections(final FlipboardActivity activity, List<Section> allRemoteSections) {
        User user = FlipboardManager.getInstance().getUser();

        for (Section section : allRemoteSections) {
            section.setEmptyState(true);
        }

        FirstLaunchListener listener = new FirstLaunchListener(activity);

        // Refreshes cover stories plus up to the first three user sections, so the list can hold
        // four. Example: five sections give end = 2, refreshing cover stories and sections 0, 1
        // and 2; an empty list gives end = -1 and refreshes only cover stories.
        int maxSectionsToRefresh = 3;
        List<Section> sectionsToRefresh = new ArrayList<>(maxSectionsToRefresh);
        sectionsToRefresh.add(user.getCoverStoriesSection());
        int end = Math.min(maxSectionsToRefresh - 1, allRemoteSections.size() - 1);
        for (int i = 0; i <= end; i++) {
            sectionsToRefresh.add(allRemoteSections.get(i));
        }

        user.updateLastRefresh();
        // The same listener instance goes to every refreshed section, so its sectionReady and
        // exception state is shared among them.
        FeedUpdater.refreshSections(sectionsToRefresh, true, -1, allRemoteSections, Collections.emptyMap(), listener);
    }

    /**
     * Observes section refreshes for one first-launch attempt and decides between navigating
     * onward and showing a failure dialog.
     */
    private static class FirstLaunchListener implements Observer<Section, Section.Message, Object> {
        /**
         * Turns true once any finished section has items; after that, later completions only
         * detach the observer.
         */
        boolean sectionReady;
        public boolean stopped;
        FlipboardActivity activity;
        /**
         * Only the first reported exception is kept, and it alone decides whether the failure
         * dialog is skipped for maintenance.
         */
        Exception exception;

        FirstLaunchListener(FlipboardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onChanged(final Section section, Section.Message message, Object flag) {
            switch (message) {
            case EXCEPTION:
                if (exception == null) {
                    exception = (Exception) flag;
                }
                break;
            // A true flag means the refresh is still running and is ignored; false marks this
            // section's refresh as finished.
            case IN_PROGRESS:
                if ((Boolean) flag) {
                    return;
                }

                // Detaches from the finished section so that section stops reporting to this
                // listener.
                section.removeObserver(this);

                if (!sectionReady) {
                    sectionReady = section.hasItems();
                    if (stopped) {
                        break;
                    }

                    // Only the first section that finishes with items triggers navigation, because
                    // sectionReady then stays true.
                    if (sectionReady) {
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FlipboardManager.getInstance().clearFirstLaunch();

                                // Open the tiles page in a fresh task.
                                Intent intent = TabletTocActivity.IntentFactory.newIntent(activity, TabletTocActivity.Action.OPEN_TILES_PAGE);
                                // These flags start the tiles page in a new task and clear the
                                // existing one, so back does not return into first launch.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                activity.finish();
                                activity.startActivity(intent);

                                // When launching is set, navigation still happens but activation
                                // tracking, the tip reset and first-run cleanup are skipped;
                                // launching is cleared either way.
                                if (!launching) {
                                    if (!navigated) {
                                        // only track the activation once
                                        navigated = true;

                                        AccountHelper.trackActivation("firstlaunch");

                                        FlipboardManager.getInstance().setTipShown(false);

                                        // Empties the shared first-run set, so a later
                                        // addDefaultSections call starts from the configured
                                        // defaults alone.
                                        FlipboardManager.getInstance().getFirstRunSections().clear();
                                        FlipboardManager.getInstance().getPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                                    }
                                }

                                launching = false;
                            }
                        });
                    } else if (!(exception instanceof Flap.ServiceDownForMaintenanceException)) {
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FLAlertDialog.AlertDialogBuilder dialog = new FLAlertDialog.AlertDialogBuilder(activity)
                                        .setTitle(R.string.first_launch_failed_title)
                                        .setMessage(R.string.please_try_again_later)
                                        .setPositiveButton(R.string.ok_button, null);

                                // The help button opens the FAQ screen; the positive button only
                                // dismisses.
                                dialog.setNeutralButton(R.string.help_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HelpshiftHelper.showHelpshiftFaq(activity);
                                    }
                                });

                                activity.showDialogBuilder(dialog);
                            }
                        });
                    }
                }
                break;
            default:
                break;
            }
        }
    }
}
