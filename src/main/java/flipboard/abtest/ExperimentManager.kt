/*
 * Collects A/B experiment assignments from several sources and joins them into one comma-separated
 * string of "experiment_group" tokens. Server assignments are saved as JSON in preferences by
 * saveServerExperiments and reparsed by loadFromPreferences. Both paths go through builder methods
 * that cache a token string in this object's fields, skipping client-test entries. Flea
 * assignments are only read from preferences and only count while the user has flea enabled. Until
 * loadFromPreferences or saveServerExperiments runs, the cached server and flea fields stay null
 * and contribute nothing.
 */
package flipboard.abtest

import android.content.SharedPreferences
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import flipboard.json.Json
import flipboard.json.TypeReference
import flipboard.service.FlipboardManager
import flipboard.service.Preferences
import flipboard.toolbox.getBoolean
import flipboard.toolbox.getMap
import flipboard.toolbox.getString
import flipboard.toolbox.getStringPref
import flipboard.util.CrashReporter

object ExperimentManager {
    private var serverExperiments: String? = null
    private var fleaExperiments: String? = null
    private var clientTestExperiments = StringBuilder()

    /**
     * Yields null when no flea string is cached or the user has flea disabled, so
     * getAllExperiments drops it.
     */
    private fun getFleaExperimentsIfEnabled() =
            if (fleaExperiments != null && FlipboardManager.instance.user.isFleaEnabled()) fleaExperiments else null

    @JvmStatic fun getAllExperiments(): String {
        val experiments = mutableListOf(
                FlipboardManager.instance.preferences.getString("experiments_from_client", null),
                serverExperiments,
                getFleaExperimentsIfEnabled(),
                clientTestExperiments.toString()
        )

        // Every Remote Config key starting with "flab_experiment_" adds its string value as one
        // more entry.
        FirebaseRemoteConfig.getInstance().getKeysByPrefix("flab_experiment_").mapTo(experiments, { FirebaseRemoteConfig.getInstance().getString(it) })

        // Null and blank sources are dropped before joining, so [null, "a_1", "", "b_2"] becomes
        // "a_1,b_2" with no stray commas.
        return experiments
                .filter { !it.isNullOrBlank() }
                .joinToString(",")
    }

    /**
     * When no source has a value, splitting the empty result gives a list holding one empty
     * string, not an empty list.
     */
    @JvmStatic fun getExperimentList() = getAllExperiments().split(",")

    @JvmStatic fun addClientExperiment(experimentId: String, groupId: String) {
        // Blank ids are rejected with an exception rather than stored as a malformed token.
        if (experimentId.isBlank() || groupId.isBlank()) {
            throw IllegalArgumentException("Experiment Id:" + experimentId + " or group id:" + groupId + " is null or empty")
        }
        // For example, experimentId "exp1" and groupId "b" give the token "exp1_b".
        var experimentOption = "${experimentId}_$groupId"
        val existingClientExperiments = getStringPref(Preferences.globalSharedPrefs, "experiments_from_client")
        // The duplicate test is a substring match on the whole stored string, not a per-token
        // comparison. With nothing stored yet, the single new token becomes the whole value.
        if (!existingClientExperiments.isNullOrBlank() && !existingClientExperiments!!.contains(experimentOption)) {
            experimentOption = "$existingClientExperiments,$experimentOption"
        } else if (!existingClientExperiments.isNullOrBlank()) {
            // Already stored, keep the existing list unchanged
            experimentOption = existingClientExperiments!!
        }
        val sharedPrefsEdit = FlipboardManager.instance.preferences.edit()
        sharedPrefsEdit.putString("experiments_from_client", experimentOption)
        sharedPrefsEdit.apply()
    }

    /**
     * A null map leaves both the stored JSON and the cached string untouched.
     */
    @JvmStatic fun saveServerExperiments(experiments: Map<String, Any>?) {
        if (experiments != null) {
            val sharedPrefsEdit = FlipboardManager.instance.preferences.edit()
            sharedPrefsEdit.putString("experiments_from_server", Json.toJson(experiments))
            sharedPrefsEdit.apply()

            // Rebuilding right after saving lets getAllExperiments see the new assignments without
            // waiting for loadFromPreferences.
            buildServerExperiments(experiments)
        }
    }

    fun loadFromPreferences(sharedPrefs: SharedPreferences) {
        sharedPrefs.getString("experiments_from_server", null)?.let {
            // JSON that parses to null is reported to CrashReporter together with the raw text,
            // and the cache is left as it was.
            val experiments: Map<String, Any>? = Json.fromJson(it, ServerExperimentsTypeToken())
            if (experiments != null) {
                buildServerExperiments(experiments)
            } else {
                CrashReporter.reportException(RuntimeException("Experiments was null, but json was not"), it)
            }
        }

        sharedPrefs.getString("experiments_from_flea", null)?.let {
            val experiments: Map<String, Any>? = Json.fromJson(it, FleaExperimentsTypeToken())
            if (experiments != null) {
                buildFleaExperiments(experiments)
            } else {
                CrashReporter.reportException(RuntimeException("Experiments from flea was null, but json was not"), it)
            }
        }
    }

    /**
     * Synchronized on the object, so server and flea rebuilds never run at the same time.
     */
    @Synchronized
    private fun buildServerExperiments(experiments: Map<String, Any>) {
        val sb = StringBuilder()
        // clientTestExperiments is reset to empty on every server rebuild.
        clientTestExperiments = StringBuilder()
        experiments.keys.forEach { key ->
            val experiment = experiments.getMap(key)
            val isClientTest = experiment.getBoolean("client_test", false)
            val group = experiment.getString("group", null)
            // Entries flagged client_test, or with no group, are skipped. For example, {"42":
            // {"group": "b"}} yields "42_b".
            if (!group.isNullOrBlank() && !isClientTest) {
                if (sb.isNotEmpty()) {
                    sb.append(",")
                }
                sb.append(key).append("_").append(group)
            }
        }

        // Null rather than an empty string when no entry qualifies.
        serverExperiments = if (sb.isEmpty()) null else sb.toString()
    }

    @Synchronized
    private fun buildFleaExperiments(experiments: Map<String, Any>) {
        val sb = StringBuilder()
        // Follows the same token rules as the server build, but leaves clientTestExperiments
        // alone.
        experiments.keys.forEach { key ->
            val experiment = experiments.getMap(key)
            val isClientTest = experiment.getBoolean("client_test", false)
            if (!isClientTest) {
                val group = experiment.getString("group", null)
                if (!group.isNullOrBlank()) {
                    if (sb.isNotEmpty()) {
                        sb.append(",")
                    }
                    sb.append(key).append("_").append(group)
                }
            }
        }

        fleaExperiments = if (sb.isEmpty()) null else sb.toString()
    }

    /**
     * Subclassing TypeReference keeps the Map<String, Any> type for Json.fromJson.
     */
    private class ServerExperimentsTypeToken : TypeReference<Map<String, Any>>()

    private class FleaExperimentsTypeToken : TypeReference<Map<String, Any>>()
}
