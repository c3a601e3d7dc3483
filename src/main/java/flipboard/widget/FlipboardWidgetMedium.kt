/*
 * Medium widget provider; all behaviour comes from FlipboardWidgetProvider.
 */
package flipboard.widget

class FlipboardWidgetMedium : FlipboardWidgetProvider()
