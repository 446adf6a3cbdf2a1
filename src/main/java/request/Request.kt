/*
 * Identifies capture requests by int id and pairs a failed request's id with its error.
 */
package request

import camera.CaptureError

class CaptureRequestInfo(@JvmField val requestId: Int)

class CaptureFailure(@JvmField val requestId: Int, @JvmField val error: CaptureError)
