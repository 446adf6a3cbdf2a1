/*
 * Routes captured images and capture failures to separate consumers, and records the request
 * currently in progress.
 */
package pipeline

import request.CaptureFailure
import request.CaptureRequestInfo
import util.ValueConsumer

/** Hands captured images and capture failures on. */
class CaptureProcessor(private val images: ValueConsumer, private val failures: ValueConsumer) {
    /**
     * Null until a request is set.
     */
    @JvmField
    var currentRequest: CaptureRequestInfo? = null

    fun onImage(image: Any) = images.accept(image)

    fun onError(failure: CaptureFailure) = failures.accept(failure)
}
