package camerapipe

/** A camera's module: its id. */
class CameraModule(@JvmField val cameraId: String)
