/*
 * Registers three channel handlers by channel name when the activity is created: the device
 * channel wraps the activity itself, and the meeting-audio and screen-capture channels wrap plugin
 * handlers that share one main-looper Handler. Each ChannelHandler pairs its target with an int
 * kind.
 */
package com.caltalix.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.channel.handlers.ChannelHandler
import app.plugin.PluginHandler
import app.plugin.ScreenCaptureHandler

class MainActivity : Activity() {
    /** The method-channel handlers by channel name. */
    @JvmField
    val channels = LinkedHashMap<String, ChannelHandler>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One shared Handler on the main looper, so waiters posted by both plugin handlers run on
        // the main thread.
        val handler = Handler(Looper.getMainLooper())
        channels["com.caltalix.app/device"] = ChannelHandler(this, 16)
        // PluginHandler's pending waiters and owner live here, tied to this activity's Handler.
        channels["com.caltalix.app/meeting_audio"] = ChannelHandler(PluginHandler(this, handler), 17)
        channels["com.caltalix.app/screen_capture"] = ChannelHandler(ScreenCaptureHandler(this, handler), 18)
    }
}
