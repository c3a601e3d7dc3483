package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.gui.board.ProfilePageView

/**
 * A page that shows a [ProfilePageView].
 */
class BoardFragment : PageFragment() {

    private var boardView: ProfilePageView? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return createBoardView(inflater, container, savedInstanceState)
    }

    /**
     * Create a [ProfilePageView] and keep a reference to it.
     *
     * @param inflater a layout inflater.
     * @param container the parent view.
     * @param savedInstanceState a saved state Bundle.
     * @return a board view.
     */
    fun createBoardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): ProfilePageView {
        val boardView = ProfilePageView(inflater.context)
        // The reference lives only between view creation and onDestroyView, where it is set back
        // to null.
        this.boardView = boardView
        return boardView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        boardView = null
    }

    override fun setPageActive(isActive: Boolean) {
        super.setPageActive(isActive)
        // Does nothing when no view exists yet or it has already been destroyed.
        boardView?.let{ view ->
            view.setCaption(arguments?.getString("flipboard_nav_from") ?: "simple_content_guide")
        }
    }
}
