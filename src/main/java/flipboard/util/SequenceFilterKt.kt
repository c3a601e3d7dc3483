/*
 * Lazily drops feed items that conflict with nearby ads. Each item is first tested against the ad
 * of the last regular preceding group, then against the other items in this sequence. Items whose
 * ad holder has keys become the reference ad, and items without keys are remembered. A later ad
 * item is kept only if all remembered items are safe for it.
 */
package flipboard.util

import flipboard.gui.section.Group
import flipboard.model.FeedItem

fun Sequence<FeedItem>.filterBrandSafe(precedingGroups: List<Group>): Sequence<FeedItem> {
    val itemsNotRequiringAdValidation = mutableListOf<FeedItem>()
    var ref: FeedItem? = null
    val structuredGroup = precedingGroups.findLast {
        it.type == Group.Type.REGULAR
    }

    return this
        .filter { BrandSafetyFilter.isGroupBrandSafe(it, structuredGroup) }
        .filter { item ->
            if (item.isGroup) {
                // A group item with null children is dropped.
                item.items?.all { BrandSafetyFilter.isBrandSafeForGroupAd(it, structuredGroup) }
                ?: false
            } else {
                BrandSafetyFilter.isBrandSafeForGroupAd(item, structuredGroup)
            }
        }
        .onEach { item ->
            if (item.adHolder?.brandSafetyKeys != null) {
                ref = item
            } else {
                itemsNotRequiringAdValidation.add(item)
            }
        }
        .filter { itemToPaginate ->
            val adHolder = itemToPaginate.adHolder
            val keys = adHolder?.brandSafetyKeys
            when {
                // Because the sequence runs one element at a time, this list holds only the items
                // already passed through onEach.
                adHolder != null && keys != null -> itemsNotRequiringAdValidation.all { item ->
                    BrandSafetyFilter.isItemBrandSafe(item, adHolder.ad, keys)
                }
                else -> {
                    // ref is the latest earlier item with ad keys; when it is missing or has no
                    // ad, the item passes.
                    val refKeys = ref?.adHolder?.brandSafetyKeys
                    val refAd = ref?.flintAd
                    refAd == null || refKeys == null || BrandSafetyFilter.isItemBrandSafe(
                        itemToPaginate,
                        refAd,
                        refKeys
                    )
                }
            }
        }
}
