/*
 * Keeps a pending Play services LocationRequest and, when proceed is called, subscribes to GPS
 * provider updates from Android's LocationManager at that request's interval, handing each
 * Location to the consumer on the main looper.
 */
package settings

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationRequest
import util.ValueConsumer

/** Once the location settings pass, asks Android's LocationManager for updates and hands each on. */
class LocationRequestFlow(
    private val context: Context,
    @JvmField val pendingRequest: LocationRequest,
    private val consumer: ValueConsumer,
) {
    /**
     * Silences the lint check only; without location permission requestLocationUpdates throws
     * SecurityException, and minimum distance 0 means no update is held back for distance.
     */
    @SuppressLint("MissingPermission")
    fun proceed(request: LocationRequest) {
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.intervalMillis,
            0f,
            { consumer.accept(it) },
            Looper.getMainLooper(),
        )
    }
}
