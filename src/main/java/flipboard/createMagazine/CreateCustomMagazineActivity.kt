/*
 * Builds a form in code (header, title, description, cancel and done buttons, plus a source picker
 * for boards) and, when done is tapped with a non-empty title, creates a magazine or a board
 * through the flap client. The request runs on the io scheduler: the server's answer becomes a
 * Section, which is first added to favorites when addToHome is set. On success the screen finishes
 * with the result extras; on failure it shows the error and allows another try. The creating flag
 * stops a second tap from starting a second request, and Launcher and the companion launch fill
 * the extras onCreate reads.
 */
package flipboard.createMagazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.bagBoard.BagBoardPresenter
import flipboard.bagBoard.BagBoardSource
import flipboard.gui.board.MagazineCreateTracker
import flipboard.gui.search.SearchViewPresenter
import flipboard.io.FavoritesRepository
import flipboard.resources.R
import flipboard.service.Section
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import rx.Subscriber

/**
 * Asks for a title and a description (and, for a board, its sources) and creates a magazine or a
 * board, added to the user's home when the caller asks for it. The result holds
 * the new magazine's remote id ("magazine_id"), whether the caller should show it on the home
 * carousel ("add_to_home") and whether it is a group magazine ("magazine_was_group").
 */
class CreateCustomMagazineActivity : FlipboardActivity() {

    /**
     * Chosen by the name stored in the type extra. Board takes the board path; Magazine and
     * GroupMagazine both create a public magazine and differ only in the result's
     * magazine_was_group.
     */
    enum class Type {
        Board,
        Magazine,
        GroupMagazine
    }

    private lateinit var type: Type
    private var addToHome = false
    private var navFrom: String? = null
    /**
     * True from the start of a request until it fails; a success finishes the screen, so it is not
     * reset there.
     */
    private var creating = false
    /**
     * Replaced by whatever list the board picker's callback gives, and read only when a board is
     * created.
     */
    private var boardSources: List<BagBoardSource> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The form is not built when the screen is already finishing after super.onCreate.
        if (isFinishing) return
        // A missing extra means Magazine; a name that matches no constant makes valueOf throw.
        type = Type.valueOf(intent.getStringExtra(EXTRA_TYPE) ?: Type.Magazine.name)
        addToHome = intent.getBooleanExtra(EXTRA_ADD_TO_HOME, false)
        navFrom = intent.getStringExtra(EXTRA_NAV_FROM)

        // 16 dp converted to pixels: a density of 2.0 gives 32 px, and fractional results are
        // truncated.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this)
        form.orientation = LinearLayout.VERTICAL
        form.setPadding(padding, padding, padding, padding)

        val header = TextView(this)
        header.setText(R.string.create_new_magazine)
        header.textSize = 20f
        form.addView(header)

        val titleField = EditText(this)
        titleField.setHint(R.string.magazine_editing_edit_title)
        titleField.setSingleLine()
        // A null title leaves the field empty.
        titleField.setText(intent.getStringExtra(EXTRA_TITLE))
        form.addView(titleField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val descriptionField = EditText(this)
        descriptionField.setHint(R.string.magazine_editing_edit_description)
        form.addView(descriptionField, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val buttons = LinearLayout(this)
        buttons.orientation = LinearLayout.HORIZONTAL
        val cancelButton = Button(this)
        cancelButton.setText(R.string.cancel_button)
        cancelButton.setOnClickListener { finish() }
        buttons.addView(cancelButton)
        val doneButton = Button(this)
        doneButton.setText(R.string.done_button)
        doneButton.setOnClickListener {
            val title = titleField.text.toString().trim()
            // Both fields are trimmed; a title of only spaces does nothing, and taps while a
            // request runs are ignored.
            if (title.isNotEmpty() && !creating) {
                createMagazine(title, descriptionField.text.toString().trim())
            }
        }
        buttons.addView(doneButton)
        form.addView(buttons)

        if (type == Type.Board) {
            // The search callback replaces the whole content view with a search screen; choosing a
            // section puts the form back and adds that section to the picker.
            val picker = BagBoardPresenter(this, { boardSources = it }, showSearch = { presenter ->
                val search = SearchViewPresenter(this, null, true) { section ->
                    setContentView(form)
                    presenter.addSection(section)
                }
                setContentView(search.contentView)
            })
            // A weight of 1 with zero height lets the picker fill the space left below the
            // buttons.
            form.addView(picker.view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }

        setContentView(form)
    }

    override fun getScreenName() = "create_magazine"

    private fun createMagazine(title: String, description: String) {
        creating = true
        // Tracked as the request starts, so attempts that fail are counted too.
        MagazineCreateTracker.trackCreate(intent.getStringExtra(EXTRA_SOURCE_SECTION_ID), intent.getStringExtra(EXTRA_ROOT_TOPIC_ID), navFrom)
        val client = FlipboardManager.instance.flapClient.client
        val created: Observable<Section> = if (type == Type.Board) {
            // Only the remote ids of the chosen sources are sent.
            client.createBagBoard(title, description, boardSources.map { it.remoteId }).map { response ->
                val board = response.results?.firstOrNull() ?: throw RuntimeException(getString(R.string.something_wrong_error_message))
                Section(board)
            }
        } else {
            client.createMagazine(title, description, MagazineVisibility.publicMagazine.key).map { response ->
                val magazine = response.magazine
                // A failed answer shows the server's error message, or the generic one when it has
                // none.
                if (!response.success || magazine == null) throw RuntimeException(response.errormessage ?: getString(R.string.something_wrong_error_message))
                // The magazine joins the user's magazines before the Section is built, still on
                // the io thread.
                FlipboardManager.instance.user.addMagazine(magazine)
                // feedType falls back to "magazine", and the last argument is the inverse of
                // isMagazineVisible.
                Section(magazine.remoteid, magazine.feedType ?: "magazine", magazine.title, magazine.service, magazine.imageURL, !magazine.isMagazineVisible)
            }
        }
        // With addToHome, the favorite must be saved before success is reported, and its result is
        // mapped back to the section.
        created.flatMap { section ->
                    if (addToHome) FavoritesRepository.addFavorite(section, "magazine_create").map { section } else Observable.just(section)
                }
                .subscribeOnIo()
                .observeOnMain()
                .subscribe(object : Subscriber<Section>() {
                    // Runs on the main thread, sets the result extras and closes the screen.
                    override fun onNext(section: Section) {
                        val data = Intent()
                        data.putExtra("magazine_id", section.remoteId)
                        data.putExtra("add_to_home", addToHome)
                        data.putExtra("magazine_was_group", type == Type.GroupMagazine)
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    }

                    override fun onError(e: Throwable) {
                        // Clearing the flag lets the user tap done again after an error.
                        creating = false
                        Toast.makeText(this@CreateCustomMagazineActivity, e.message, Toast.LENGTH_LONG).show()
                    }

                    override fun onCompleted() {
                    }
                })
    }

    /**
     * Opens the screen for a result; title, when given, fills the title field. The topic and the
     * section the magazine is made from go with its create event.
     */
    class Launcher {
        /**
         * title, rootTopicId and sourceSectionId may be null; each extra is put even when its
         * value is null.
         */
        fun launch(activity: Activity, type: Type, addToHome: Boolean, navFrom: String, requestCode: Int,
                   rootTopicId: String?, title: String?, sourceSectionId: String?) {
            val intent = Intent(activity, CreateCustomMagazineActivity::class.java)
            intent.putExtra(EXTRA_TYPE, type.name)
            intent.putExtra(EXTRA_ADD_TO_HOME, addToHome)
            intent.putExtra(EXTRA_NAV_FROM, navFrom)
            intent.putExtra(EXTRA_TITLE, title)
            intent.putExtra(EXTRA_ROOT_TOPIC_ID, rootTopicId)
            intent.putExtra(EXTRA_SOURCE_SECTION_ID, sourceSectionId)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    companion object {
        private const val EXTRA_TYPE = "extra_magazine_type"
        private const val EXTRA_ADD_TO_HOME = "extra_add_to_home"
        private const val EXTRA_NAV_FROM = "extra_nav_from"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_ROOT_TOPIC_ID = "extra_root_topic_id"
        private const val EXTRA_SOURCE_SECTION_ID = "extra_source_section_id"

        @JvmField
        val launcher = Launcher()

        /**
         * This shorter form leaves the title and the source section unset.
         */
        fun launch(activity: FlipboardActivity, type: Type, addToHome: Boolean, navFrom: String, requestCode: Int, rootTopicId: String?) {
            launcher.launch(activity, type, addToHome, navFrom, requestCode, rootTopicId, null, null)
        }
    }
}
