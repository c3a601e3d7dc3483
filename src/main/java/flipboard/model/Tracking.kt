/*
 * Holds string lists for named events: start, pause, fullscreen, midpoint, quartiles and complete.
 * Any of the lists may be null.
 */
package flipboard.model

import flipboard.json.JsonBean

class Tracking(val firstQuartile: List<String>?,
               val thirdQuartile: List<String>?,
               val midpoint: List<String>?,
               val start: List<String>?,
               val complete: List<String>?,
               val pause: List<String>?,
               val fullscreen: List<String>?) : JsonBean()
