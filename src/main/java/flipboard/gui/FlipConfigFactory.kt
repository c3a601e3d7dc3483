/*
 * Builds a FlippingContainer.FlipConfig from resources reached through the FlipboardManager
 * singleton. It sets the colour, tag strings, drawables, spacing, typeface and flags for the
 * flip-up-to-load-more and flip-down-to-refresh states. Each call returns a new config read from
 * the current resources.
 */
package flipboard.gui

import flipboard.app.flipping.FlippingContainer
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.getColorCompat

object FlipConfigFactory {
    /**
     * Exposes the object itself as a static field, so Java callers can reach it as
     * FlipConfigFactory.instance.
     */
    @JvmField val instance: FlipConfigFactory = this

    fun createFlipConfig(): FlippingContainer.FlipConfig {
        val manager = FlipboardManager.instance

        return FlippingContainer.FlipConfig().apply {
            // cacheId receives a resolved colour value, not a resource id.
            cacheId = manager.appContext.getColorCompat(R.color.background_light)

            // Config for when we've flipped up to see more tiles
            primaryTagValue = manager.appContext.getString(R.string.flip_up_to_load_more)
            secondaryTagValue = manager.appContext.getString(R.string.release_to_load_more)

            // Config for when we're down by the active tile
            frontDrawable = manager.getDrawable(R.drawable.background_pattern)
            backDrawable = manager.getDrawable(R.drawable.pull_refresh)
            frontTagValue = manager.appContext.getString(R.string.flip_down_to_refresh)
            backTagValue = manager.appContext.getString(R.string.release_to_refresh)
            transitionOffsetValue = manager.resources.getDimensionPixelSize(R.dimen.item_space)
            typefaceValue = manager.medium
            frontVisibleValue = false
            clipToBounds = manager.useSystemFont
        }
    }

}
