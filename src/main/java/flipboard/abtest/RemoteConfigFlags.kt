/*
 * Reads feature flags from Firebase Remote Config, each with a hard-coded default.
 * fetchRemoteConfig only starts a fetch. The listener activates the fetched values once the fetch
 * succeeds, so flag reads made before that see the previously active values or the defaults. Each
 * flag treats a blank string value as unset.
 */
package flipboard.abtest

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object RemoteConfigFlags {
    @JvmStatic fun fetchRemoteConfig() {
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener(FetchCompleteListener)
    }

    private fun getBooleanOrDefault(key: String, default: Boolean): Boolean {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // A blank string means the key has no value, so the default is used instead of the
        // library's own boolean fallback.
        return if (firebaseRemoteConfig.getString(key).isNullOrBlank()) default else firebaseRemoteConfig.getBoolean(key)
    }

    private fun getLongOrDefault(key:String, default:Long):Long{
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        return if(firebaseRemoteConfig.getString(key).isNullOrBlank()) default else firebaseRemoteConfig.getLong(key)
    }

    fun showPersistentVideoAds(): Boolean {
        return getBooleanOrDefault("briefing_show_persistent_video_ads", true)
    }

    fun enableAdQueryFromDfpOnly(): Boolean {
        return getBooleanOrDefault("enable_ad_query_from_dfp_only", false)
    }

    fun insertSimilarArticleDelaySeconds():Long{
        // With no value set, the delay reads as -1.
        return getLongOrDefault("insert_similar_article_delay_seconds", -1)
    }

    fun enableNglForEditorialFeeds(): Boolean {
        return getBooleanOrDefault("enable_ngl_for_editorial_feeds", true)
    }

    fun disableFlipmagIfPossible(): Boolean {
        return getBooleanOrDefault("disable_flipmag_if_possible", true)
    }

    /**
     * A single shared listener. A failed fetch activates nothing, so earlier values stay in
     * effect.
     */
    private object FetchCompleteListener : OnCompleteListener<Void> {
        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) {
                FirebaseRemoteConfig.getInstance().activateFetched()
            }
        }
    }
}
