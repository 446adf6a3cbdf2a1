package com.bumptech.glide

import android.hardware.camera2.CameraCharacteristics
import android.util.Log
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The camera code's log switches and background executor. */
object d_2 {
    private val executor = Executors.newCachedThreadPool()

    fun x(tag: String) = Log.isLoggable(tag, Log.DEBUG)

    fun y() = Log.isLoggable("CXCP", Log.ERROR)

    fun h(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun P(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun D(): Executor = executor
}

object c_2 {
    /** The camera to skip for the selector's lens facing, or null. */
    fun j(devices: z.CameraDevices, facing: Int): String? = when {
        facing == CameraCharacteristics.LENS_FACING_BACK && devices.lensFacing("0") == facing -> "1"
        facing == CameraCharacteristics.LENS_FACING_FRONT && devices.lensFacing("1") == facing -> "0"
        else -> null
    }
}
