/*
 * Adapts a lambda to the activity result listener, passing on only the result Intent and dropping
 * both codes.
 */
package flipboard.util

import android.content.Intent
import flipboard.activities.FlipboardActivity

internal class OnVideoResult(private val onResult: (Intent?) -> Unit) : FlipboardActivity.ActivityResultListener {
    override fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onResult.invoke(data)
    }
}
