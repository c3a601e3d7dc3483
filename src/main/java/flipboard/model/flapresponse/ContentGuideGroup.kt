/*
 * A titled group with a groupid, whose ContentGuideItem sections default to an empty mutable list.
 */
package flipboard.model.flapresponse

import flipboard.json.JsonBean

class ContentGuideGroup(
        val title: String?,
        val sections: MutableList<ContentGuideItem> = arrayListOf(),
        val groupid: String?) : JsonBean()
