/*
 * Holds a fixed catalogue of page layouts, each a SectionPageTemplate with a set of Area boxes,
 * and picks from them by size. A few layouts are published as separate fields, and most are
 * gathered into the templates list. allTemplates is templates plus two extra layouts.
 * filterTemplates scans only templates and returns those whose dp bounds fit a requested width and
 * height. All values are built once when the object initializes, in declaration order, and are
 * never changed afterwards.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

/**
 * Initializers run top to bottom, so any template referenced by a later list must be declared
 * above that list.
 */
object SectionTemplates {
    @JvmField
    val doubleTeamTemplate = SectionPageTemplate("Double Team", "2up layout",
            listOf("2up, halves"), areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.5f),
                    SectionPageTemplate.Area(0f, 0.5f, 1f, 0.5f)
            ), allowedAsFirstPage = true
    )
    /**
     * A single Area that spans the full 1 by 1 square. It is the only Area here passed two leading
     * true flags, and the only listed template allowed as both a first page and a first page for
     * priority ordering that has just one box.
     */
    @JvmField
    val backupTemplate = SectionPageTemplate("Backup", "Backup 1up layout",
            listOf("1up"), areas = listOf(
            SectionPageTemplate.Area(0f, 0f, 1f, 1f, true, true)
    ), allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true
    )
    /**
     * Stays private and is declared before templates because that list holds this same instance.
     * Portrait splits the square 2 by 2 with 0.5 spans. Landscape lines up four strips at 0, 0.25,
     * 0.5 and 0.75, each 0.25 wide and 1 tall, so 4 × 0.25 = 1. It is capped by maxFrequency =
     * 0.25f.
     */
    private val pillarsTemplate = SectionPageTemplate("Pillars", "4up layout, all portrait",
            listOf("4up"), 550, maxFrequency = 0.25f, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f)
            ), areasLandscape = listOf(
            SectionPageTemplate.Area(0f, 0f, 0.25f, 1f, false, false, true),
            SectionPageTemplate.Area(0.25f, 0f, 0.25f, 1f, false, false, true),
            SectionPageTemplate.Area(0.5f, 0f, 0.25f, 1f, false, false, true),
            SectionPageTemplate.Area(0.75f, 0f, 0.25f, 1f, false, false, true)
    )
    )
    /**
     * Holds 17 templates, with backup first and Double Team second. filterTemplates keeps this
     * order in its result. Uneven integer fractions still tile: in Trio alt landscape, 1f / 3 + 1f
     * / 3 + 1f / 3 fills the width. In Tempo, the left column splits 2/3 plus 1/3, while the right
     * column splits 0.6 plus 0.4.
     */
    @JvmField
    val templates: List<SectionPageTemplate> = listOf(
            backupTemplate, doubleTeamTemplate,
            SectionPageTemplate("Winning", "2up layout", listOf("2up"), areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.55f),
                    SectionPageTemplate.Area(0f, 0.55f, 1f, 0.45f)
            )
            ),
            SectionPageTemplate("Uneven team", "2up layout", listOf("2up"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.65f, true),
                    SectionPageTemplate.Area(0f, 0.65f, 1f, 0.35f)
            )
            ),
            SectionPageTemplate("Narrow team", "2up layout for portrait items", listOf("narrow"), 550, maxFrequency = 0.25f, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 1f),
                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 1f)
            )
            ),
            SectionPageTemplate("Head", "3up with main item", listOf("3up, halves"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.5f, true),
                    SectionPageTemplate.Area(0f, 0.5f, 0.5f, 0.5f),
                    SectionPageTemplate.Area(0.5f, 0.5f, 0.5f, 0.5f)
            ), allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true
            ),
            SectionPageTemplate("Party of 3", "3up even split", listOf("3up, halves"), areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 1f / 3),
                    SectionPageTemplate.Area(0f, 1f / 3, 1f, 1f / 3),
                    SectionPageTemplate.Area(0f, 2f / 3, 1f, 1f / 3)
            ), allowedAsFirstPage = true
            ),
            SectionPageTemplate("Power picture", "3up", listOf("hugeLeft"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.7f, true),
                    SectionPageTemplate.Area(0f, 0.7f, 0.5f, 0.3f),
                    SectionPageTemplate.Area(0.5f, 0.7f, 0.5f, 0.3f)
            ), allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true
            ),
            SectionPageTemplate("Power picture, right", "3up", listOf("3up"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.6f, true),
                    SectionPageTemplate.Area(0f, 0.6f, 0.6f, 0.4f),
                    SectionPageTemplate.Area(0.6f, 0.6f, 0.4f, 0.4f)
            ), allowedAsFirstPage = true, allowedAsFirstPageForPriorityOrdered = true
            ),
            SectionPageTemplate("Trio", "3up, one bigger two smaller", listOf("3up, thirds"), 320, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.5f),
                    SectionPageTemplate.Area(0f, 0.5f, 1f, 0.25f),
                    SectionPageTemplate.Area(0f, 0.75f, 1f, 0.25f)
            ), areasLandscape = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.4f, 1f, false, false, true),
                    SectionPageTemplate.Area(0.4f, 0f, 0.6f, 0.5f, false, false, true),
                    SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f, false, false, true)
            ), allowedAsFirstPage = true
            ),
            SectionPageTemplate("Trio alt", "3up, 1 landscape 2 portrait split in portrait", listOf("3up"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 0.4f, true),
                    SectionPageTemplate.Area(0f, 0.4f, 0.5f, 0.6f),
                    SectionPageTemplate.Area(0.5f, 0.4f, 0.5f, 0.6f)
            ), areasLandscape = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f / 3, 1f, false, false, true),
                    SectionPageTemplate.Area(1f / 3, 0f, 1f / 3, 1f, false, false, true),
                    SectionPageTemplate.Area(2f / 3, 0f, 1f / 3, 1f, false, false, true)
            )
            ),
            SectionPageTemplate("Tempo", "4up layout, 2 square", listOf("4up"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 2f / 3),
                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.6f),
                    SectionPageTemplate.Area(0f, 2f / 3, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)
            ), areasLandscape = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f / 3, 1f, false, false, true),
                    SectionPageTemplate.Area(1f / 3, 0f, 1f / 3, 1f, false, false, true),
                    SectionPageTemplate.Area(2f / 3, 0f, 1f / 3, 0.5f, false, false, true),
                    SectionPageTemplate.Area(2f / 3, 0.5f, 1f / 3, 0.5f, false, false, true)
            )
            ),
            pillarsTemplate,
            SectionPageTemplate("ZigZag", "4up layout", listOf("4up"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.6f, 0.5f),
                    SectionPageTemplate.Area(0.6f, 0f, 0.4f, 0.5f),
                    SectionPageTemplate.Area(0f, 0.5f, 0.4f, 0.5f),
                    SectionPageTemplate.Area(0.4f, 0.5f, 0.6f, 0.5f)
            )
            ),
            SectionPageTemplate("Tweetie", "status item layout", listOf("status"), 550, areas = listOf(
                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 0.7f),
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 0.35f),
                    SectionPageTemplate.Area(0f, 0.35f, 0.5f, 0.35f),
                    SectionPageTemplate.Area(0f, 0.7f, 1f, 0.3f)
            ), areasLandscape = listOf(
                    SectionPageTemplate.Area(0.65f, 0f, 0.35f, 1f, false, false, true),
                    SectionPageTemplate.Area(0f, 0f, 0.65f, 1f / 3, false, false, true),
                    SectionPageTemplate.Area(0f, 1f / 3, 0.65f, 1f / 3, false, false, true),
                    SectionPageTemplate.Area(0f, 2f / 3, 0.65f, 1f / 3, false, false, true)
            ), allowedAsFirstPage = true, tweetList = true
            ),
            SectionPageTemplate("Adagio", "5up layout, 4 square", listOf("5up"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 1f, 1f / 3),
                    SectionPageTemplate.Area(0f, 1f / 3, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0.5f, 1f / 3, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0f, 2f / 3, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0.5f, 2f / 3, 0.5f, 1f / 3)
            )
            ),
            SectionPageTemplate("Sixes", "6up layout, all square", listOf("6up"), 550, areas = listOf(
                    SectionPageTemplate.Area(0f, 0f, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0.5f, 0f, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0f, 1f / 3, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0.5f, 1f / 3, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0f, 2f / 3, 0.5f, 1f / 3),
                    SectionPageTemplate.Area(0.5f, 2f / 3, 0.5f, 1f / 3)
            )
            )
    )

    /**
     * Not part of templates, so filterTemplates never returns it. Callers reach it through this
     * field or through allTemplates. Its boxes stack 0.6 over 0.4 on the second axis, and the
     * lower row splits into two 0.5 halves.
     */
    @JvmField
    val homeFeedCoverTemplate = SectionPageTemplate("Home Feed Cover Side By Side", "1 huge item with two side-by-side items", listOf("3up"), areas = listOf(
            SectionPageTemplate.Area(0f, 0f, 1f, 0.6f),
            SectionPageTemplate.Area(0f, 0.6f, 0.5f, 0.4f),
            SectionPageTemplate.Area(0.5f, 0.6f, 0.5f, 0.4f)
    ))

    /**
     * Ten boxes arranged as two columns of five, each 0.5 wide and 0.2 tall. Writing 1f / 5f or 1f
     * / 5 gives the same float division, so the rows start at 0, 0.2, 0.4, 0.6 and 0.8. Like
     * homeFeedCoverTemplate, it is left out of templates.
     */
    @JvmField
    val nytMostEmailedTemplate = SectionPageTemplate("NYTMostEmailed", "10 up 2x5 partitioned equally", listOf("10up"), 550, areas = listOf(
            SectionPageTemplate.Area(0f, 0f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0f, 1f / 5f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0f, 2f / 5f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0f, 3f / 5f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0f, 4f / 5f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0.5f, 0f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0.5f, 1f / 5f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0.5f, 2f / 5f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0.5f, 3f / 5f, 0.5f, 1f / 5),
            SectionPageTemplate.Area(0.5f, 4f / 5f, 0.5f, 1f / 5)
    ))


    /**
     * Returns the same instance that templates holds, not a copy, so Java and Kotlin callers can
     * compare it by identity.
     */
    fun getPillarsTemplate(): SectionPageTemplate {
        return pillarsTemplate
    }

    val allTemplates: List<SectionPageTemplate> = templates .plus(homeFeedCoverTemplate).plus(nytMostEmailedTemplate)

    // Keeps the templates whose size bounds strictly contain the given width and height.
    @JvmStatic
    fun filterTemplates(width: Int, height: Int): List<SectionPageTemplate> {
        // A new list is made on each call. If no template fits, the caller gets an empty list
        // rather than null.
        val filtered = ArrayList<SectionPageTemplate>()
        // Only the templates list is scanned, so templates that appear only in allTemplates can
        // never be returned here.
        for (template in templates) {
            // Both bounds are strict. A template with a minWidthDp of 320 rejects a width of 320
            // and accepts 321, and the same rule applies at the maximum.
            if (template.minWidthDp < width && template.maxWidthDp > width) {
                // The height bounds are checked only after the width passes, and with the same
                // strict comparisons.
                if (template.minHeightDp < height && template.maxHeightDp > height) {
                    // Templates are added in list order, so if backup fits it always comes first.
                    filtered.add(template)
                }
            }
        }
        // Returns the ArrayList typed as a read-only List, so Kotlin callers cannot add to it
        // without a cast.
        return filtered
    }
}
