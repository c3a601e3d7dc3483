/*
 * Carries one optional string per ad metric event and passes it between Android components as a
 * Parcelable. writeToParcel writes every value with writeString in a fixed sequence, and CREATOR
 * reads them back with readString in that same sequence. Adding, removing or reordering a field
 * therefore means changing the constructor, the write list and the read list together. The
 * playback quartile values stay private and are reached only through getImpressionForPosition.
 */
package flipboard.model

import android.os.Parcel
import android.os.Parcelable
import flipboard.json.JsonBean

/**
 * Written to a Parcel field by field, in constructor order.
 */
class AdMetricValues(
        val comment: String?,
        val flip: String?,
        val like: String?,
        val share: String?,
        val unfollow: String?,
        val follow: String?,
        val display: String?,
        val viewed: String?,
        val tap_to_expand: String?,
        private val playback_percent_0: String?,
        private val playback_percent_25: String?,
        private val playback_percent_50: String?,
        private val playback_percent_75: String?,
        private val playback_percent_100: String?,
        val playback_duration: String?,
        val loops: String?,
        val collapse: String?,
        val pause: String?,
        val resume: String?,
        val rewind: String?,
        var ad_unsafe_position: String?) : JsonBean(), Parcelable {

    // Accepts either a percentage (0, 25, 50, 75, 100) or a quartile index (0..4).
    fun getImpressionForPosition(position: Int): String? = when (position) {
        0 -> playback_percent_0
        // Position 1 and position 25 both return playback_percent_25. Since 0 is both the
        // percentage and the quartile index, it needs only one case.
        25, 1 -> playback_percent_25
        50, 2 -> playback_percent_50
        75, 3 -> playback_percent_75
        100, 4 -> playback_percent_100
        else -> {
            // Any other value, such as 10 or 5, throws instead of returning null, so callers must
            // pass only the listed positions.
            throw RuntimeException("Unsupported playback_percent")
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // ad_unsafe_position is the only var, and it is written last. Its value at the moment of
        // writing is what gets parcelled.
        for (value in arrayOf(comment, flip, like, share, unfollow, follow, display, viewed, tap_to_expand,
                playback_percent_0, playback_percent_25, playback_percent_50, playback_percent_75, playback_percent_100,
                playback_duration, loops, collapse, pause, resume, rewind, ad_unsafe_position)) {
            dest.writeString(value)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AdMetricValues> {
            // There are twenty-one reads, one per constructor parameter, in the order
            // writeToParcel wrote them.
            override fun createFromParcel(source: Parcel) = AdMetricValues(source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(), source.readString())

            override fun newArray(size: Int) = arrayOfNulls<AdMetricValues>(size)
        }
    }
}
