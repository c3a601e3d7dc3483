/*
 * Maps a section to its remoteId; used to build the comma-separated list of sections shown in a
 * refresh request.
 */
package flipboard.service

internal object SectionRemoteIdMapper : (Section) -> String {
    override fun invoke(section: Section): String {
        return section.remoteId
    }
}
