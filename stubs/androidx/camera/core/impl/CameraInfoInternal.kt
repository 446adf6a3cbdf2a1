// Stand-in for CameraX's androidx.camera.core.impl.CameraInfoInternal, which Maven Central does not
// serve: only the members this project calls.
package androidx.camera.core.impl

interface CameraInfoInternal {
    val cameraId: String

    val lensFacing: Int
}
