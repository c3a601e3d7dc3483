package flipboard.model

import android.support.v4.util.ArrayMap
import flipboard.json.JsonBean
import java.util.regex.Pattern

/**
 * Brand safety domains and per-language keywords.
 */
class BrandSafetyKeys(
        val domains: Set<String> = emptySet(),
        keywords: Map<String, Set<String>> = emptyMap()) : JsonBean() {

    /** Map of {language, keywords}.  */
    private val keywords: Map<String, Set<String>> = keywords
    /**
     * Caches one compiled pattern per language so each is compiled once.
     */
    private val regexMap = ArrayMap<String, Pattern>()

    private fun asRegexPattern(keywords: Collection<String>): Pattern {
        // Case-insensitive, and each keyword is quoted and word-bounded, so "ad" matches "Ad" but
        // not "add".
        val regex = StringBuilder("(?i)").apply {
            keywords.joinTo(this, separator = "|") {
                "\\b${Pattern.quote(it)}\\b"
            }
        }.toString()
        return Pattern.compile(regex)
    }

    /**
     * Returns a `Pattern` that matches any brand safety keyword for the given language.
     *
     * @param languageCode key into the keywords map.
     */
    @Synchronized
    fun getRegexForLanguage(languageCode: String): Pattern {
        // A language with no keywords gets an empty pattern, which is still cached.
        val allKeywords = keywords[languageCode] ?: setOf()
        var allKeywordsRegex = regexMap[languageCode]
        // Runs under the method's lock, so concurrent callers never compile the same language
        // twice.
        if (allKeywordsRegex == null) {
            allKeywordsRegex = asRegexPattern(allKeywords)
            regexMap[languageCode] = allKeywordsRegex
        }
        return allKeywordsRegex
    }
}
