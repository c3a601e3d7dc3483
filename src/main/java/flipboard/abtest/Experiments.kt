package flipboard.abtest

/**
 * Client-side checks of whether this device takes part in an experiment.
 */
object Experiments {
    private const val SLOW_DRAW_EXPERIMENT_ID = "slow_draw"

    /**
     * True when the active experiment options hold one for the slow draw experiment, from any
     * source that ExperimentManager joins (client, server, flea or Remote Config).
     */
    @JvmStatic
    fun isSlowDrawExperimentEnabled(): Boolean {
        // The trailing underscore means only "slow_draw_" followed by more text matches, and a
        // name such as "slow_drawing" does not.
        return ExperimentManager.getExperimentList().any { it.startsWith(SLOW_DRAW_EXPERIMENT_ID + "_") }
    }
}
