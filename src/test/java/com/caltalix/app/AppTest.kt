/*
 * Robolectric tests that drive MainActivity's method channels through a Recorder and check
 * MeetingAudioForegroundService's notification, its shared static state (running,
 * microphoneActive, activeOwner) and the answers that "start" holds back. A "start" call only asks
 * for the service, so runStartedService stands in for the system and creates it. idle then
 * advances the main looper so that deferred answers and timeouts fire. The order of those three
 * steps decides whether a pending answer reads true or false.
 */
package com.caltalix.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import app.plugin.PluginHandler
import java.time.Duration
import messaging.MethodInvocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import results.Recorder

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * shadowOf(app) records the services this application starts and stops, and the tests pop
     * those records in order.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // These fields are static, so they outlive a test and are reset here. Left set, a "start"
        // could answer at once as if a service from an earlier test were still running.
        MeetingAudioForegroundService.running = false
        MeetingAudioForegroundService.activeOwner = ""
        // setup() takes the activity through create, start and resume, which fills
        // activity.channels.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * This returns the Recorder's live list, not a copy, so an answer that a handler delivers
     * later appears in the list the test already holds.
     */
    private fun call(channel: String, method: String, vararg args: Pair<String, Any?>) =
        Recorder().also { activity.channels.getValue(channel).onMethodCall(MethodInvocation(method, mapOf(*args)), it) }.calls

    private fun audio(method: String, vararg args: Pair<String, Any?>) = call("com.caltalix.app/meeting_audio", method, *args)

    /** Plays the system's part: creates and starts the service that the app asked for. */
    private fun runStartedService() = Robolectric.buildService(
        MeetingAudioForegroundService::class.java,
        shadowOf(app).nextStartedService,
    ).create().startCommand(0, 1)

    /**
     * This runs the main-looper tasks due within the given time, so posted checks and timeouts
     * fire without real waiting.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun serviceShowsNotificationKeepsStateAndStops() {
        val intent = Intent(app, MeetingAudioForegroundService::class.java)
            .putExtra("owner", "a").putExtra("microphone", true).putExtra("title", "Meeting").putExtra("text", "On air")
        val service = Robolectric.buildService(MeetingAudioForegroundService::class.java, intent).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Meeting", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("On air", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_meeting_service, notification.smallIcon.resId)
        assertNotNull(notification.contentIntent)
        assertTrue(MeetingAudioForegroundService.running && MeetingAudioForegroundService.microphoneActive)
        assertEquals("a", MeetingAudioForegroundService.activeOwner)
        service.destroy()
        // destroy resets all three static fields, so a later start no longer sees a running
        // service or an owner.
        assertFalse(MeetingAudioForegroundService.running || MeetingAudioForegroundService.microphoneActive)
        assertEquals("", MeetingAudioForegroundService.activeOwner)

        val stopped = Robolectric.buildService(MeetingAudioForegroundService::class.java).create().get()
        // With a null intent the service stops itself instead of going to the foreground.
        stopped.onStartCommand(null, 0, 1)
        assertTrue(shadowOf(stopped).isStoppedBySelf)
    }

    @Test
    fun deviceChannel() {
        val device = "com.caltalix.app/device"
        // This expects 35, the SDK level that this Robolectric run emulates.
        assertEquals(listOf(listOf("success", 35)), call(device, "getAndroidSdkInt"))
        val info = call(device, "getAndroidBuildInfo")[0][1] as Map<*, *>
        assertEquals(8, info.values.filterIsInstance<String>().size)
        Settings.Secure.putString(app.contentResolver, "android_id", "1234abcd")
        // A set android_id gives "v2:android:" followed by 64 lowercase hex digits, and a blank id
        // (next) gives the error UNAVAILABLE.
        assertTrue((call(device, "getUniqueId")[0][1] as String).matches(Regex("v2:android:[0-9a-f]{64}")))
        Settings.Secure.putString(app.contentResolver, "android_id", " ")
        assertEquals(listOf(listOf("error", "UNAVAILABLE")), call(device, "getUniqueId"))
        assertEquals(listOf(listOf("notImplemented")), call(device, "reboot"))
    }

    @Test
    fun meetingAudioStartWaitsForTheServiceAndStop() {
        // Nothing is answered yet: the answer waits until the started service runs and the looper
        // idles.
        val answer = audio("start", "owner" to "a", "microphone" to false, "title" to "T", "text" to "X")
        val intent = shadowOf(app).peekNextStartedService()
        assertEquals(listOf("a", false, "T", "X"), listOf("owner", "microphone", "title", "text").map { intent.extras!!.get(it) })
        runStartedService()
        idle(100)
        assertEquals(listOf(listOf("success", true)), answer)
        val plugin = activity.channels.getValue("com.caltalix.app/meeting_audio").target as PluginHandler
        // Once the plugin has answered, it keeps no pending call.
        assertTrue(plugin.pending.isEmpty())

        // A stop from an owner other than "a" still answers true, but it stops no service. Only
        // the owner "a" stops it.
        assertEquals(listOf(listOf("success", true)), audio("stop", "owner" to "b"))
        assertNull(shadowOf(app).nextStoppedService)
        assertEquals(listOf(listOf("success", true)), audio("stop", "owner" to "a"))
        assertEquals(MeetingAudioForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(listOf(listOf("notImplemented")), audio("pause"))
    }

    @Test
    fun meetingAudioStartErrorsAndShortcuts() {
        assertEquals(listOf(listOf("error", "meeting_audio_owner")), audio("start"))
        // The microphone is requested while RECORD_AUDIO is denied, so the call fails and no
        // service intent is sent.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf(listOf("error", "meeting_microphone_permission")), audio("start", "owner" to "a", "microphone" to true))
        assertNull(shadowOf(app).nextStartedService)

        // The service is never run, so after 5000 ms the start times out with false.
        val late = audio("start", "owner" to "a")
        idle(5000)
        assertEquals(listOf(listOf("success", false)), late)
        // This drops the intent that never ran, so the next runStartedService picks up the new
        // one.
        shadowOf(app).clearStartedServices()

        // The service runs but the looper does not idle, so this answer stays pending. A second
        // start by "a" answers true at once without a new intent, and a start by "b" answers the
        // pending call with false.
        val cancelled = audio("start", "owner" to "a")
        runStartedService()
        assertEquals(listOf(listOf("success", true)), audio("start", "owner" to "a"))
        assertNull(shadowOf(app).nextStartedService)
        audio("start", "owner" to "b")
        assertEquals(listOf(listOf("success", false)), cancelled)
    }

    @Test
    fun screenCaptureChannel() {
        val channel = "com.caltalix.app/screen_capture"
        // With no service running, the wait times out with false after 5000 ms. The second wait
        // answers true once a service runs.
        val late = call(channel, "waitForForegroundService")
        idle(5000)
        assertEquals(listOf(listOf("success", false)), late)
        val answer = call(channel, "waitForForegroundService")
        audio("start", "owner" to "a")
        runStartedService()
        idle(100)
        assertEquals(listOf(listOf("success", true)), answer)

        val size = call(channel, "displayCaptureSize")[0][1] as Map<*, *>
        val display = activity.resources.displayMetrics
        // The capture size equals the activity's display metrics in pixels.
        assertEquals(mapOf("width" to display.widthPixels, "height" to display.heightPixels), size)
        assertEquals(listOf(listOf("notImplemented")), call(channel, "capture"))
    }
}
