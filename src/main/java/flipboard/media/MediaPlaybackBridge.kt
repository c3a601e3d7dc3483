package flipboard.media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays one audio item at a time and tells listeners, as (item id, playing), when an item starts
 * or stops.
 */
class MediaPlaybackBridge(private val context: Context) {
    /**
     * Copy-on-write lets a listener add or remove listeners while being notified.
     */
    private val listeners = CopyOnWriteArrayList<(String, Boolean) -> Unit>()
    private var player: MediaPlayer? = null
    private var currentItemId: String? = null

    fun addListener(listener: (String, Boolean) -> Unit) {
        listeners.addIfAbsent(listener)
    }

    /**
     * Bound references to the same function of the same object are equal, so a new reference
     * removes the one added before.
     */
    fun removeListener(listener: (String, Boolean) -> Unit) {
        listeners.remove(listener)
    }

    fun isCurrentItem(item: AudioItem<FeedItem>): Boolean {
        return currentItemId != null && currentItemId == item.id
    }

    /**
     * Stops whatever plays and starts the item's audio; playback ends by itself at the end of the
     * audio or on an error.
     */
    fun play(item: AudioItem<FeedItem>, section: Section) {
        // Stopping first tells listeners the old item ended before the new one starts.
        stop()
        // An item without an id plays nothing, though the old audio has already stopped.
        val itemId = item.id ?: return
        val mediaPlayer = MediaPlayer()
        player = mediaPlayer
        currentItemId = itemId
        mediaPlayer.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
        mediaPlayer.setOnPreparedListener { it.start() }
        mediaPlayer.setOnCompletionListener { stop() }
        mediaPlayer.setOnErrorListener { _, _, _ ->
            stop()
            // True marks the error handled, so the completion listener is not called as well.
            true
        }
        // Listeners hear "playing" before loading starts; a failure then reports the stop.
        notifyListeners(itemId, true)
        try {
            mediaPlayer.setDataSource(context, Uri.parse(item.mediaUrl))
            mediaPlayer.prepareAsync()
        } catch (e: IOException) {
            stop()
        } catch (e: IllegalStateException) {
            stop()
        }
    }

    fun stop() {
        // Taken before clearing so listeners get the id; stop with nothing playing notifies
        // nobody.
        val itemId = currentItemId
        player?.release()
        player = null
        currentItemId = null
        if (itemId != null) {
            notifyListeners(itemId, false)
        }
    }

    private fun notifyListeners(itemId: String, playing: Boolean) {
        for (listener in listeners) {
            listener(itemId, playing)
        }
    }
}
