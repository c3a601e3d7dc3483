package flipboard.model

/**
 * An image, along with primitive metrics.
 */
class ImageItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val adMetricValues: ValidAdMetrics?
) : ValidClickableItem<T>("image", core, sourceUrl)
