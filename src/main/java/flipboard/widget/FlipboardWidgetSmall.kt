/*
 * Small widget provider; all behaviour comes from FlipboardWidgetProvider.
 */
package flipboard.widget

class FlipboardWidgetSmall : FlipboardWidgetProvider()
