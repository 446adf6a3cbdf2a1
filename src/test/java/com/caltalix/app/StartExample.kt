/*
 * This test launches MainActivity just as AppTest does and prints each device-channel answer that
 * the Recorder collects instead of asserting it. Its output shows the tagged success lists that
 * the Dart side would receive.
 */
package com.caltalix.app

import messaging.MethodInvocation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import results.Recorder

/** The README's start: launches MainActivity and calls its device channel as the Dart side would. */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val device = Robolectric.buildActivity(MainActivity::class.java).setup().get().channels.getValue("com.caltalix.app/device")
        for (method in listOf("getAndroidSdkInt", "getAndroidBuildInfo")) {
            println("$method -> " + Recorder().also { device.onMethodCall(MethodInvocation(method), it) }.calls)
        }
    }
}
