/*
 * Converts raw FeedItem records into typed ValidItem models, returning null when a field the
 * chosen kind needs is missing. toValidItem first dispatches on the type string in
 * toValidItemIgnoringAds, then wraps a clickable result in a NativeAdItem when the item carries an
 * ad. Each branch builds its shared ItemCore through getValidCore, which requires an id, and most
 * add an AuthorCore from getAuthor, while posts and roundups also need a titled PostItemCore.
 * Group items recurse through toValidItem for their children, and unknown types are reported to
 * CrashReporter.
 */
package flipboard.model

import flipboard.toolbox.nullIfBlank
import flipboard.util.CrashReporter

/**
 * Stored as an item's content quality whenever the feed item gives none.
 */
internal const val CONTENT_QUALITY_DEFAULT = "default"

internal fun FeedItem.toValidItem(): ValidItem<FeedItem>? {
    val flintAd: Ad? = flintAd
    return toValidItemIgnoringAds()?.let {
        // An ad is dropped when the converted item is not a ValidClickableItem, so the plain item
        // is returned as it stands.
        if (flintAd == null || it !is ValidClickableItem) {
            return@let it
        }
        // Missing click tracking URLs become an empty list, so the wrapper never holds null.
        NativeAdItem(it, flintAd, clickValue, clickTrackingUrls ?: emptyList())
    }
}

private fun FeedItem.toValidItemIgnoringAds(): ValidItem<FeedItem>? {
    // Each "?: return null" below, even inside let, returns null from this whole function, so one
    // missing required field rejects the item.
    return when (type) {
    "status" -> {
        val core = getValidCore()
        core?.let {
            // Blank or null text yields null, so a status holding only whitespace is dropped.
            text?.ifBlank { null }?.let { nonBlankText ->
                val sectionLinks = sectionLinks?.mapNotNull { it.toValidSectionLink() } ?: emptyList()
                StatusItem(it, sourceURL, nonBlankText, sectionLinks, author = getAuthor(), style = getStyle())
            }
        }
    }
    "post" -> {
        // A post with any similar items becomes a roundup, otherwise a plain post.
        if (similarItems.isNullOrEmpty()) {
            PostItem(getValidCore() ?: return null, sourceURL ?: return null, getAuthor(), getPostItemCore() ?: return null)
        } else {
            RoundupItem(getValidCore() ?: return null, getAuthor(), getPostItemCore() ?: return null, sourceURL ?: return null)
        }
    }
    "album" -> {
        val core = getValidCore()
        core?.let {
            AlbumItem(it, sourceURL ?: return null)
        }
    }
    "video" -> {
        if (sourceDomain == "youtube.com") {
            VideoYoutubeItem(getValidCore() ?: return null, title ?: return null, posterImage?.toValidImage(), getAuthor(), sourceURL ?: return null)
        } else {
            VideoUrlItem(getValidCore() ?: return null, sourceURL ?: return null, title ?: return null, posterImage?.toValidImage(), getAuthor(), h264URL ?: return null)
        }
    }
    "image" -> {
        val core = getValidCore()
        core?.let {
            ImageItem(it, sourceURL ?: return null, adMetricValues?.toValidAdMetrics())
        }
    }
    "audio" -> {
        // Without an audio URL of its own, the first inline item may carry the audio
        var audioItem = if (audioURL.isNullOrBlank()) null else this
        // Only the first inline item is tried; later inline items are never searched for audio.
        if (audioItem == null) {
            val audioSubItem = inlineItems?.firstOrNull()
            if (audioSubItem?.audioURL.isNullOrBlank()) {
                null
            } else {
                audioItem = audioSubItem
            }
        }
        // Core, posted-by, description and album art come from the outer item; URL, title and
        // artist come from whichever item holds the audio.
        audioItem?.let { audioSource ->
            val core = getValidCore()
            core?.let {
                AudioItem(it,
                        getAuthor(),
                        audioSource.audioURL ?: return null,
                        audioSource.strippedTitle?.nullIfBlank,
                        audioSource.artist?.nullIfBlank,
                        postedBy?.nullIfBlank,
                        description?.nullIfBlank,
                        albumArtImage?.toValidImage())
            }
        }
    }
    "group" -> {
        val core = getValidCore()
        core?.let {
            val franchiseTitle = customizer?.customizations?.title ?: title
            // Children convert recursively with ads; children that fail are dropped and an empty
            // list is kept, but a missing list rejects the group.
            val innerItems = items?.mapNotNull { it.toValidItem() } ?: return null
            val detailSectionLink = detailSectionLink?.toValidSectionLink()
            val numberedList = customizer?.customizations?.itemRenderHints?.numbered ?: false
            val franchiseDesc = customizer?.customizations?.text ?: description
            FranchiseItem(it, franchiseTitle, innerItems, detailSectionLink, numberedList, franchiseDesc, getStyle())
        }
    }
    "section" -> {
        val core = getValidCore()
        core?.let {
            // A missing source URL falls back to a fixed URL instead of rejecting the item, unlike
            // title and detail link.
            val sectionURL = sourceURL ?: "https://newsreader.example"
            val sectionTitle = title ?: return null
            val detailSectionLink = detailSectionLink?.toValidSectionLink() ?: return null
            val feedType = section?.feedType
            val image = section?.tileImage?.toValidImage()
            val author = getAuthor()
            SectionLinkItem(it, sectionURL, sectionTitle, detailSectionLink, feedType, image, author)
        }
    }
    "sectionCover" -> {
        val core = getValidCore()
        core?.let {
            val sectionTitle = title ?: return null
            val image = section?.tileImage?.toValidImage()
            val description = description
            val author = getAuthor()
            SectionCoverItem(it, sectionTitle, image, description, author)
        }
    }
    else -> {
        val core = getValidCore()
        core?.let {
            val url = sourceURL
            // An unknown type still yields an UnknownItem when it has a source URL, after
            // reporting the type; without one it yields null unreported.
            if (url != null) {
                val invalidItem = UnknownItem(it, url)
                CrashReporter.reportException(IllegalArgumentException("Trying to convert unknown item type: $type"))
                return invalidItem
            }
            return null
        }
    }
    }
}

internal fun FeedItem.getValidCore(): ItemCore<FeedItem>? {
    return id?.let { id ->
        val feedItem = this
        val serviceId = service
        // A creation time of zero or below counts as unknown, e.g. 0 becomes null.
        val dateCreated = dateCreated.takeUnless { it <= 0 }
        val contentQuality = contentQuality ?: CONTENT_QUALITY_DEFAULT
        val size = getDisplaySize()?.toValidItemSize()
        val sourceDomain = sourceDomain
        ItemCore(id, legacyItem = feedItem, service = serviceId, dateCreated = dateCreated, contentQuality = contentQuality, displaySize = size, sourceDomain = sourceDomain)
    }
}

private fun CustomizationsRenderHints.Size.toValidItemSize(): ValidItem.Size {
    return when (this) {
        CustomizationsRenderHints.Size.Small -> ValidItem.Size.Small
        CustomizationsRenderHints.Size.Medium -> ValidItem.Size.Medium
        CustomizationsRenderHints.Size.Large -> ValidItem.Size.Large
    }
}

internal fun FeedItem.getAuthor(): AuthorCore {
    val authorSectionLink = authorSectionLink?.toValidSectionLink()
    val profileImage = authorImage?.toValidImage()
    val authorDisplayName = authorDisplayName
    val authorUsername = authorUsername
    return AuthorCore(authorDisplayName, authorSectionLink, profileImage, authorUsername)
}

internal fun FeedItem.getPostItemCore(): PostItemCore<FeedItem>? {
    // The item's own inline image comes first, followed by images of inline items flagged as
    // images.
    val images = listOfNotNull(inlineImage) + inlineItems?.filter { it.isImage }?.mapNotNull { it.image }.orEmpty()
    val title = title?.ifBlank { null } ?: return null
    val text = strippedExcerptText
    val htmlLink = sourceAMPURL
    val inlineImages = images.map { it.toValidImage() }.filterNotNull()
    // Inline videos are converted in full; only results that are VideoItem instances are kept, so
    // failed conversions drop out.
    val inlineItems = inlineItems?.filter { it.isVideo }?.map { it.toValidItem() }?.filterIsInstance<VideoItem<FeedItem>>()
    return PostItemCore(title, text, htmlLink, inlineImages, inlineItems)
}

internal fun FeedItem.getDisplaySize(): CustomizationsRenderHints.Size? {
    return this.customizer?.customizations?.itemRenderHints?.size
}

internal fun FeedItem.getStyle(): String? {
    return this.customizer?.customizations?.itemRenderHints?.style
}
