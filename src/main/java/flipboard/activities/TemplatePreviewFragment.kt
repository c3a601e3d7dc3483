/*
 * Shows a template as pretty-printed JSON in a single text view on a light background, added over
 * the activity content. onCreateView only delegates to createPreviewView, which ignores the
 * container and saved state and reads the template given to the constructor.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import flipboard.core.R
import flipboard.gui.FLStaticTextView
import flipboard.model.SectionPageTemplate
import flipboard.toolbox.toPrettyJson

/** A Fragment that shows a serialized representation of a template.  */
@SuppressLint("ValidFragment")
class TemplatePreviewFragment(private val template: SectionPageTemplate) : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return createPreviewView(inflater, container, savedInstanceState)
    }

    fun createPreviewView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): FLStaticTextView {
        val previewView = FLStaticTextView(inflater.context)
        previewView.setBackgroundResource(R.color.background_light)
        previewView.text = template.toPrettyJson()
        return previewView
    }
}
