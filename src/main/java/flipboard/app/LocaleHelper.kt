package flipboard.app

/**
 * The locale the app shows its content in.
 */
object LocaleHelper {
    /** The chosen locale override, else the device's locale, as "language_COUNTRY". */
    @JvmStatic
    fun currentLocale(): String = AppInfo.getLocaleTag()
}
