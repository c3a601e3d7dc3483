package flipboard.mraid

import android.content.Context

/**
 * Turns an ad creative into a page for the mraid web view, with the bundled mraid.js loaded
 * before the creative's own scripts.
 */
object MraidHtmlBuilder {
    @JvmStatic
    fun build(html: String, context: Context): String {
        // The bundled script is inlined rather than linked, so it is defined before any creative
        // script that follows it runs.
        val script = "<script type=\"text/javascript\">" + PageFlipper.loadScript(context) + "</script>"
        // Searching this copy makes the match case-insensitive (<HEAD> and <head> both match). The
        // cut points found here are applied to html.
        val lower = html.lowercase()
        // A full document gets the script at the start of its head (or right after <html>); a
        // fragment is wrapped in a page of its own.
        val head = lower.indexOf("<head")
        if (head >= 0) {
            // The script goes right after the '>' of the head tag, ahead of every other head
            // element. Example: "<head><title>" becomes "<head><script>…</script><title>".
            val headEnd = lower.indexOf('>', head)
            // With no '>' after <head, this falls through to the <html> check and then to
            // wrapping.
            if (headEnd >= 0) {
                return html.substring(0, headEnd + 1) + script + html.substring(headEnd + 1)
            }
        }
        val htmlTag = lower.indexOf("<html")
        if (htmlTag >= 0) {
            val htmlEnd = lower.indexOf('>', htmlTag)
            if (htmlEnd >= 0) {
                // A document with <html> but no head gets a head placed right after the html tag.
                return html.substring(0, htmlEnd + 1) + "<head>" + script + "</head>" + html.substring(htmlEnd + 1)
            }
        }
        // For a fragment, the viewport fixes the width to the device and turns off zoom, and the
        // zero body margin puts the creative at the edge.
        return "<!DOCTYPE html><html><head>" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">" +
                "<style>body{margin:0;padding:0;}</style>" +
                script +
                "</head><body>" + html + "</body></html>"
    }
}
