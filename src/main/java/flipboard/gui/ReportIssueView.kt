/*
 * Backs a form for filing Jira issues: the spinners and a reporter email field feed the selected*
 * fields, and buildIssue reads those fields to create a JiraClient.Issue. onFinishInflate wires
 * each spinner, fills in a previously used email and starts a watcher that looks up the typed
 * email as a Jira user. The watcher debounces keystrokes, searches through UserSearch, and on the
 * main thread shows a status icon, a red "not found" text colour or a dropdown of suggested
 * addresses. restoreFromIssue and buildIssue both need the views and the locale list that
 * onFinishInflate sets up, so call them only after inflation.
 */
package flipboard.gui

import android.content.Context
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.Spinner
import com.jakewharton.rxbinding.widget.RxTextView
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView
import flipboard.activities.FlipboardActivity
import flipboard.resources.Resources2
import flipboard.service.FlipboardManager
import flipboard.service.JiraClient
import flipboard.toolbox.DisplayUtil
import flipboard.toolbox.events.EmptySubscriber
import flipboard.toolbox.getLocale
import flipboard.toolbox.observeOnMain
import rx.Observable
import rx.functions.Func1
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

class ReportIssueView : ScrollView {
    private val reporterLoading by bindView<FLBusyView>(Resources2.Id.debug_username_loading)
    private val reporterImage by bindView<ImageView>(Resources2.Id.debug_username_status)
    private val reporter by bindView<MaterialAutoCompleteTextView>(Resources2.Id.debug_reporter)
    private val type by bindView<Spinner>(Resources2.Id.debug_type)
    private val areaLabel by bindView<View>(Resources2.Id.debug_area_label)
    private val area by bindView<Spinner>(Resources2.Id.debug_area)
    private val repro by bindView<Spinner>(Resources2.Id.debug_repro)
    private val locale by bindView<Spinner>(Resources2.Id.debug_locale)
    private val summary by bindView<FLEditText>(Resources2.Id.debug_summary)
    private val description by bindView<FLEditText>(Resources2.Id.debug_description)
    private val attachment by bindView<ImageView>(Resources2.Id.debug_attachment)

    /**
     * These fields mirror the spinner choices, and buildIssue reads them rather than the spinners.
     * NOTHING is the default area and buildIssue rejects it, so the user must pick a real area.
     */
    private var selectedType = Types.Bug
    private var selectedArea = Area.NOTHING
    private var selectedRepro = Repro.DidNotTry
    /**
     * Set in onFinishInflate, so calling buildIssue before inflation throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var selectedLocale: LocaleOption
    private var localeOptions: List<LocaleOption> = emptyList()

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onFinishInflate() {
        super.onFinishInflate()

        val typesAdapter = EnumSpinnerAdapter(context, Types::class.java)
        type.adapter = typesAdapter
        // Spinner positions are treated as enum ordinals here and in restoreFromIssue, and the
        // listeners turn positions back into constants through getItemAt.
        type.setSelection(selectedType.ordinal)
        type.onItemSelectedListener = object : AbstractItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedType = typesAdapter.getItemAt(position)
            }
        }
        val areaAdapter = EnumSpinnerAdapter(context, Area::class.java)
        area.adapter = areaAdapter
        area.setSelection(selectedArea.ordinal)
        area.onItemSelectedListener = object : AbstractItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedArea = areaAdapter.getItemAt(position)
            }
        }
        val reproAdapter = EnumSpinnerAdapter(context, Repro::class.java)
        repro.adapter = reproAdapter
        repro.setSelection(selectedRepro.ordinal)
        repro.onItemSelectedListener = object : AbstractItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedRepro = reproAdapter.getItemAt(position)
            }
        }
        // Find selected locale
        var selectedLocalePosition: Int
        val resources = resources
        val configuration = resources.configuration
        val currentLocale = configuration.getLocale()
        // Each available JVM locale becomes an option. The spinner shows displayName through
        // toString, and value, such as "en_US" from Locale.toString(), is what gets sent in the
        // issue.
        localeOptions = Locale.getAvailableLocales().map { locale -> LocaleOption(locale.getDisplayName(), locale.toString()) }
        // Matches on display name, not locale code. When nothing matches, indexOfFirst gives -1,
        // and the next line clamps that to 0 so the first option is preselected.
        selectedLocalePosition = localeOptions.indexOfFirst { localeOption -> localeOption.displayName == currentLocale.displayName }
        selectedLocalePosition = Math.max(selectedLocalePosition, 0)
        val localeAdapter = ArrayAdapter<LocaleOption>(context, android.R.layout.simple_spinner_item, localeOptions)
        localeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // Assigned before the listener is attached, so selectedLocale has a value even if the user
        // never touches the locale spinner.
        selectedLocale = localeOptions[selectedLocalePosition]
        locale.adapter = localeAdapter
        locale.setSelection(selectedLocalePosition)
        locale.onItemSelectedListener = object : AbstractItemSelectedListener() {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                selectedLocale = localeOptions[position]
            }
        }
        // Restore email addresses from previous entries
        val filterNonEmpty: Collection<String>.() -> List<String> = { distinct().filter { it.isNotEmpty() } }
        // Emails stored on the user win. The preferences set is read only when the user list is
        // null; a user list that becomes empty after filtering stays empty and the preferences are
        // not consulted.
        var enteredEmails: List<String>? = FlipboardManager.instance.user.bugReportEmails?.filterNonEmpty()
        if (enteredEmails == null) {
            enteredEmails = FlipboardManager.instance.preferences.getStringSet("report_issue_previously_used_email_addresses", null)?.filterNonEmpty()
        }

        if (enteredEmails == null) {
            enteredEmails = emptyList()
        }

        if (enteredEmails.isNotEmpty()) {
            reporter.setText(enteredEmails[0])
        }
        // Started after setText; RxTextView.textChanges emits the current text when subscribed, so
        // a prefilled address is looked up at once.
        watchReporterEmail()
    }

    /** Shows the attachment and, if an issue is given, fills the form from it. Call after inflate. */
    fun restoreFromIssue(imageUri: Uri, isAml: Boolean, issue: JiraClient.Issue?) {
        attachment.setImageURI(imageUri)
        // With no issue, only the spinner moves here, and selectedArea follows through the area
        // listener.
        if (isAml) {
            area.setSelection(Area.AML.ordinal)
        }
        if (issue != null) {
            reporter.setText(issue.fields.reporterEmail)
            summary.setText(issue.fields.summary)
            // Only use the description up to descriptionEnd
            description.setText(issue.fields.description.substring(0, issue.descriptionEnd))
            // Area.valueOf throws IllegalArgumentException if the project key is not one of the
            // Area names. The two fromValue calls below throw NoSuchElementException for unknown
            // ids.
            selectedArea = Area.valueOf(issue.fields.project.key)
            area.setSelection(selectedArea.ordinal)
            selectedType = Types.fromValue(issue.fields.issuetype.id)
            type.setSelection(selectedType.ordinal)
            selectedRepro = Repro.fromValue(issue.fields.reproducibility.id)
            repro.setSelection(selectedRepro.ordinal)
            // The return is a non-local return from restoreFromIssue that ends the search at the
            // first locale whose value matches. When none matches, the locale chosen in
            // onFinishInflate stays.
            localeOptions.forEachIndexed { index, localeOption ->
                if (localeOption.value == issue.fields.locale) {
                    selectedLocale = localeOption
                    locale.setSelection(index)
                    return
                }
            }
        }
    }

    private fun watchReporterEmail() {
        RxTextView.textChanges(reporter)
                .doOnNext {
                    // Runs on every keystroke, before the debounce, so the spinner shows while the
                    // search waits.
                    reporterLoading.setVisibility(View.VISIBLE)
                    reporterImage.setVisibility(View.GONE)
                    reporter.setTextColor(ContextCompat.getColor(context, Resources2.ColorRes.black))
                }
                .debounce(500, TimeUnit.MILLISECONDS) // Don't search until the users stop typing
                .switchMap(UserSearch)
                .observeOnMain()
                .doOnNext {
                    // An empty list means either no user matched or the search failed, because
                    // SearchErrorHandler turns errors into an empty list. The field turns red and
                    // old suggestions are cleared.
                    if (it.isEmpty()) {
                        reporterImage.setImageResource(Resources2.DrawableRes.actionsheet_votedown)
                        reporterImage.setVisibility(View.VISIBLE)
                        reporterLoading.setVisibility(View.GONE)
                        reporter.setTextColor(ContextCompat.getColor(context, Resources2.ColorRes.red))
                        (reporter.adapter as ArrayAdapter<*>?)?.clear()
                        reporter.dismissDropDown()
                    } else if (it.size == 1 && it[0].emailAddress == reporter.text.toString()) {
                        reporterImage.setImageResource(Resources2.DrawableRes.vip_account)
                        reporterImage.setVisibility(View.VISIBLE)
                        reporterLoading.setVisibility(View.GONE)
                        reporter.dismissDropDown()
                    } else {
                        reporter.dismissDropDown()
                        // A new adapter is built for each result set, holding the suggested email
                        // addresses shown in the dropdown.
                        val newAdapter = ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, ArrayList(it.map { it.emailAddress }))
                        newAdapter.notifyDataSetChanged()
                        reporter.setAdapter(newAdapter)
                        reporter.showDropDown()
                    }
                }
                .subscribe(EmptySubscriber())
    }

    /**
     * Checks run in order (empty email, email format, then area), and only the first failure is
     * reported: that view shakes, a warning shows, and null is returned. Summary and description
     * are not checked and may be empty. The context must be a FlipboardActivity for the warning
     * casts.
     */
    fun buildIssue(): JiraClient.Issue? {
        val selectedEmail = reporter.text.toString()
        var issue: JiraClient.Issue? = null
        if (selectedEmail.isEmpty()) {
            DisplayUtil.shake(reporter).start()
            ProgressToast.showWarning(context as FlipboardActivity, resources.getString(Resources2.StringRes.report_issue_missing_email))
        } else if (!Patterns.EMAIL_ADDRESS.matcher(selectedEmail).matches()) {
            DisplayUtil.shake(reporter).start()
            ProgressToast.showWarning(context as FlipboardActivity, resources.getString(Resources2.StringRes.fl_account_reason_invalid_email))
        } else if (selectedArea == Area.NOTHING) {
            DisplayUtil.shake(area).start()
            DisplayUtil.shake(areaLabel).start()
            ProgressToast.showWarning(context as FlipboardActivity, resources.getString(Resources2.StringRes.report_issue_invalid_area))
        } else {
            issue = JiraClient.Issue.create()
            issue.fields
                    .setReporterEmail(selectedEmail)
                    .setSummary(summary.text.toString())
                    .setDescription(description.text.toString())
                    .setProject(JiraClient.Issue.Fields.Project.of(selectedArea.name))
                    .setIssuetype(JiraClient.Issue.Fields.FieldId.of(selectedType.value))
                    .setReproducibility(JiraClient.Issue.Fields.FieldId.of(selectedRepro.value))
                    .setLocale(selectedLocale.value)
        }
        return issue
    }

    /**
     * Used as the switchMap function. Since every findUser error becomes an empty list, the
     * text-change stream never ends with an error.
     */
    private object UserSearch : Func1<CharSequence, Observable<List<JiraClient.User>>> {
        override fun call(text: CharSequence): Observable<List<JiraClient.User>> = searchUsers(text)

        private fun searchUsers(text: CharSequence): Observable<List<JiraClient.User>> =
                JiraClient.getJira().findUser(text.toString()).onErrorReturn(SearchErrorHandler)

        private object SearchErrorHandler : Func1<Throwable, List<JiraClient.User>> {
            override fun call(throwable: Throwable) = onSearchError(throwable)

            private fun onSearchError(throwable: Throwable): List<JiraClient.User> {
                // The throwable is dropped; only this fixed line is printed.
                println("Got error searching Jira")
                return emptyList()
            }
        }
    }

    /**
     * ArrayAdapter shows items through toString, so the locale spinner displays displayName.
     */
    private class LocaleOption(val displayName: String, val value: String) {
        override fun toString() = displayName
    }

    /**
     * Constant names serve as Jira project keys in buildIssue and restoreFromIssue. NOTHING, with
     * its empty label, is only the unselected placeholder.
     */
    private enum class Area(val displayName: String) {
        NOTHING(""),
        AND("Android (AND)"),
        APCR("Advertising"),
        LOC("UI String localisation (LOC)"),
        TOP("Wrong topic data (TOP)"),
        AML("Wrong article extraction (AML)"),
        PLAT("General Platform (PLAT)");

        override fun toString() = displayName
    }

    /**
     * value is the id used for the reproducibility field; fromValue throws NoSuchElementException
     * when no constant has the given id.
     */
    private enum class Repro private constructor(val displayName: String, val value: String) {
        DidNotTry("I didn't try", "10920"),
        Always("Always", "10921"),
        Sometimes("Sometimes", "10922"),
        Rarely("Rarely", "10923");

        override fun toString() = displayName

        companion object {
            fun fromValue(value: String) = values().first { it.value == value }
        }
    }

    /**
     * value is the id used for the issue type field, for example Bug is sent as "1". fromValue
     * resolves such an id back to a constant.
     */
    private enum class Types private constructor(val value: String) {
        Bug("1"),
        Improvement("4");

        companion object {
            fun fromValue(value: String) = values().first { it.value == value }
        }
    }

    companion object {
    }
}
