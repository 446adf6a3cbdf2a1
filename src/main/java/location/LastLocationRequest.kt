/*
 * Turns a location lookup into one method result: a map of the location's fields, null when no
 * location is known, or a coded error.
 */
package location

import android.location.Location
import app.plugin.PluginSupport
import results.MethodResult

/** Answers a last-known-location call: the position as a map, null, or an error. */
class LastLocationRequest(private val result: MethodResult) {
    fun onLocation(location: Location?) {
        result.success(
            location?.let {
                // Accuracy and speed are Floats widened to Double, so every number but time is a
                // Double; time stays a Long.
                mapOf(
                    "latitude" to it.latitude,
                    "longitude" to it.longitude,
                    "accuracy" to it.accuracy.toDouble(),
                    "altitude" to it.altitude,
                    "speed" to it.speed.toDouble(),
                    "time" to it.time,
                )
            }
        )
    }

    fun onError(n: Int) {
        // n must be 2 or 3, since PluginSupport throws for other numbers; details are always null.
        result.error(PluginSupport.errorCode(n), PluginSupport.errorMessage(n), null)
    }
}
