/*
 * Checks ChannelHandler, which pairs a target object with an int kind, across many targets: proxy
 * API messages and replies, location status and last location, location updates, future
 * completers, capture images, screen flash, function adapters, view matching, object construction,
 * cue encoding and SEI captions. Tests run under Robolectric, and Recorder logs each MethodResult
 * call as a list holding the answer's kind followed by its values.
 */
package app.channel.handlers

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.webkit.WebStorage
import android.widget.TextView
import app.plugin.PluginSupport
import cameracore.CameraRegistry
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture
import flash.ScreenFlashState
import futures.FutureCompleter
import geolocation.ServiceStatusRequest
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import loader.FetchRequest
import location.LastLocationRequest
import media.SeiProcessor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pipeline.CaptureProcessor
import request.CaptureFailure
import request.CaptureRequestInfo
import results.Recorder
import sei.ParsableBytes
import settings.LocationRequestFlow
import surface.SettableResult
import surface.SurfaceOutputHolder
import text.CueCollector
import text.EncodedCues
import text.TimedCues
import webkit.InstanceManager

@RunWith(RobolectricTestRunner::class)
class ChannelHandlerTest {
    @Test
    fun proxyApiStoresInstancesAndRepliesWithErrors() {
        val manager = InstanceManager()
        val api = ProxyApi(ApiRegistrar(manager))
        val replies = ArrayList<Any?>()
        // Kind 1 is expected to store a WebStorage under id 7, and kind 4 an ApiInstance under 8.
        ChannelHandler(api, 1).onMessage(listOf(7L)) { replies += it }
        ChannelHandler(api, 4).onMessage(listOf(8L)) { replies += it }
        // Reusing 7 makes InstanceManager throw; the reply then starts with the exception's simple
        // class name.
        ChannelHandler(api, 4).onMessage(listOf(7L)) { replies += it }
        assertTrue(manager.instances[7L] is WebStorage)
        assertSame(api, (manager.instances[8L] as ApiInstance).api)
        // A successful message replies with a one-element list holding null.
        assertEquals(listOf(null), replies[0])
        assertEquals(listOf(null), replies[1])
        assertEquals("IllegalArgumentException", (replies[2] as List<*>)[0])
    }

    @Test
    fun proxyRepliesHandTheCallbackItsFailure() {
        // Kinds paired with the API name each error message must contain.
        val apis = mapOf(0 to "WebStorage", 2 to "WebView", 3 to "WebViewClient", 5 to "WebViewPoint", 6 to "X509Certificate")
        for ((kind, api) in apis) {
            val results = ArrayList<Result<Unit>>()
            val handler = ChannelHandler(PendingCallback { results += it }, kind)
            // A three-element reply must become a ChannelError carrying that code, message and
            // details.
            handler.reply(listOf("code", "message", "details"))
            // A one-element list must be answered with a channel-error naming that API's
            // pigeon_newInstance channel.
            handler.reply(listOf("only"))
            // A non-list reply must add no result, so only two errors appear.
            handler.reply("not a list")
            val errors = results.map { it.exceptionOrNull() as ChannelError }
            assertEquals(listOf("code", "message", "details"), errors[0].let { listOf(it.code, it.message, it.details) })
            assertEquals("channel-error", errors[1].code)
            assertTrue(errors[1].message!!.contains("webview_flutter_android.$api.pigeon_newInstance"))
            assertEquals(2, errors.size)
        }
    }

    /**
     * Builds a successful settings response whose GPS and network usability are the values passed.
     */
    private fun settings(gps: Boolean, network: Boolean) = LocationSettingsResponse(
        LocationSettingsResult(Status(CommonStatusCodes.SUCCESS), LocationSettingsStates(gps, network, false, true, true, false)),
    )

    @Suppress("UNCHECKED_CAST")
    @Test
    fun locationServiceStatus() {
        val recorder = Recorder()
        val handler = ChannelHandler(ServiceStatusRequest(recorder), 0)
        // Four tasks: network usable, neither usable, a null result, and a failure.
        for (task in listOf(Tasks.forResult(settings(false, true)), Tasks.forResult(settings(false, false)), Tasks.forResult(null), Tasks.forException(IOException()))) {
            handler.onComplete(task as Task<Any>)
        }
        val error = listOf("error", PluginSupport.errorCode(3))
        // Either provider usable answers true; a null response and a failed task both answer the
        // code for number 3.
        assertEquals(listOf(listOf("success", true), listOf("success", false), error, error), recorder.calls)
    }

    @Test
    fun lastKnownLocation() {
        val recorder = Recorder()
        val handler = ChannelHandler(LastLocationRequest(recorder), 0)
        // Accuracy, altitude and speed are left unset, so they come back as 0.0.
        handler.onSuccess(Location("gps").apply { latitude = 1.5; longitude = 2.5; time = 9 })
        handler.onSuccess(null)
        handler.onFailure(IOException())
        assertEquals(mapOf("latitude" to 1.5, "longitude" to 2.5, "accuracy" to 0.0, "altitude" to 0.0, "speed" to 0.0, "time" to 9L), recorder.calls[0][1])
        // A null location answers success with null; a failure answers the code for number 2.
        assertEquals(listOf(listOf("success", null), listOf("error", PluginSupport.errorCode(2))), recorder.calls.drop(1))
    }

    @Test
    fun passedLocationSettingsStartUpdates() {
        val context = RuntimeEnvironment.getApplication()
        val locations = ArrayList<Any>()
        // Interval 1000 ms; locations::add serves as the ValueConsumer.
        val flow = LocationRequestFlow(context, LocationRequest.Builder(1000).build(), locations::add)
        // Kind 12 given a passing settings response is expected to start updates.
        ChannelHandler(flow, 12).onSuccess(settings(true, true))
        val location = Location(LocationManager.GPS_PROVIDER)
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        // Idling the main looper delivers the simulated location to the registered listener.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, locations.size)
        assertEquals(location.time, (locations[0] as Location).time)
    }

    @Test
    fun completersAttachToTheirTargets() {
        val completer = FutureCompleter(SettableFuture.create())
        val registry = CameraRegistry()
        // Kind 9 stores the completer in the registry and returns a fixed label.
        assertEquals("CameraRepository-deinit", ChannelHandler(registry, 9).attachCompleter(completer))
        assertSame(completer, registry.completer)
        val settable = SettableResult()
        // Kind 19's label embeds the target's hashCode.
        assertEquals("SettableFuture hashCode: ${settable.hashCode()}", ChannelHandler(settable, 19).attachCompleter(completer))
        assertSame(completer, settable.completer)
        val holder = SurfaceOutputHolder()
        // Kind 0 on a SurfaceOutputHolder stores the close completer; its return value is not
        // checked.
        ChannelHandler(holder, 0).attachCompleter(completer)
        assertSame(completer, holder.closeCompleter)

        val fetched = SettableFuture.create<Any?>()
        val request = FetchRequest { 42 }
        // Kind 10's label starts with the request's string and a fetch marker, and its work must
        // end up setting 42.
        assertTrue((ChannelHandler(request, 10).attachCompleter(FutureCompleter(fetched)) as String).startsWith("$request [fetch@"))
        // The timed get keeps the test from hanging if the future is never completed.
        assertEquals(42, fetched.get(5, TimeUnit.SECONDS))
        val failed = SettableFuture.create<Any?>()
        ChannelHandler(FetchRequest { throw IOException("gone") }, 10).attachCompleter(FutureCompleter(failed))
        // The IOException thrown by the work reaches the future, and get wraps it in
        // ExecutionException.
        assertTrue(assertThrows(ExecutionException::class.java) { failed.get(5, TimeUnit.SECONDS) }.cause is IOException)
    }

    @Test
    fun captureNodeHandsOnImagesAndFailures() {
        val images = ArrayList<Any>()
        val failures = ArrayList<Any>()
        val processor = CaptureProcessor(images::add, failures::add)
        val handler = ChannelHandler(processor, 0)
        // With no request set, a null image gives neither an image nor a failure.
        handler.onImageAvailable { null }
        processor.currentRequest = CaptureRequestInfo(5)
        handler.onImageAvailable { "image" }
        // With request 5 set, a null image and a thrown exception each become a failure with code
        // 2; the thrown one is kept as the cause.
        handler.onImageAvailable { null }
        handler.onImageAvailable { throw IllegalStateException("closed") }
        assertEquals(listOf("image"), images)
        val errors = failures.map { (it as CaptureFailure).requestId to it.error }
        assertEquals(listOf(5, 5), errors.map { it.first })
        assertEquals(listOf(2, 2), errors.map { it.second.code })
        assertTrue(errors[1].second.cause is IllegalStateException)
    }

    @Test
    fun screenFlashCompletes() {
        val state = ScreenFlashState()
        var completed = 0
        state.pendingListener = listeners.FlashCompletionListener { completed++ }
        ChannelHandler(state, 0).onCompleted()
        // The second completion finds no listener and does nothing.
        ChannelHandler(state, 0).onCompleted()
        assertEquals(1, completed)
        assertNull(state.pendingListener)
    }

    @Test
    fun functionAdapters() {
        val future = SettableFuture.create<Any>()
        // apply must return the function's future as is; a non-future result throws
        // ClassCastException, as does a non-null result from map.
        assertSame(future, ChannelHandler(app.plugin.FutureFunction { future }, 0).apply(null))
        assertNull(ChannelHandler(transforms.VoidFunction { null }, 0).map("x"))
        assertThrows(ClassCastException::class.java) { ChannelHandler(transforms.VoidFunction { "x" }, 0).map("x") }
        assertThrows(ClassCastException::class.java) { ChannelHandler(app.plugin.FutureFunction { "x" }, 0).apply(null) }
    }

    @Test
    fun viewMatcher() {
        val view = TextView(RuntimeEnvironment.getApplication())
        // Expected to match when the view is an instance of any class in the array; an empty array
        // matches nothing.
        assertTrue(ChannelHandler(arrayOf<Class<*>>(Number::class.java, View::class.java), 0).matches(view))
        assertFalse(ChannelHandler(arrayOf<Class<*>>(Number::class.java), 0).matches(view))
        assertFalse(ChannelHandler(arrayOf<Class<*>>(), 0).matches(view))
    }

    /**
     * mark is set only by the constructor, so a null mark shows the constructor was skipped.
     */
    class Built {
        @JvmField
        val mark = "constructor ran"
    }

    @Test
    fun objectConstruction() {
        // Kind 28 given a Constructor is expected to call it.
        assertEquals("constructor ran", (ChannelHandler(Built::class.java.getConstructor(), 28).construct() as Built).mark)
        // Given a Class, construct must make an instance without running its constructor.
        val unconstructed = ChannelHandler(Built::class.java, 0).construct()
        assertTrue(unconstructed is Built)
        assertNull(Built::class.java.getDeclaredField("mark").get(unconstructed))
    }

    @Test
    fun cuesAreEncodedKeptAndEmittedFromOutputStartTime() {
        val emitted = ArrayList<Any>()
        val collector = CueCollector(1000, emitted::add)
        // Ends at 999, before output start 1000: stored but not emitted.
        ChannelHandler(collector, 23).accept(TimedCues(900, 99, listOf("early")))
        // Ends at exactly 1000 and is emitted, so an end equal to the output start passes.
        ChannelHandler(collector, 23).accept(TimedCues(900, 100, listOf("a", "b")))
        assertEquals(2, collector.encodedCues.size)
        assertEquals(listOf(collector.encodedCues[1]), emitted)
        val data = DataInputStream(ByteArrayInputStream((emitted[0] as EncodedCues).data))
        // The bytes hold the duration 100, the count 2 and each text, as CueSerializer writes
        // them; the start time is not among them.
        assertEquals(listOf<Any>(100L, 2, "a", "b"), listOf(data.readLong(), data.readInt(), data.readUTF(), data.readUTF()))
        // With this output start time, a cue ending at 1 is emitted too, bringing the list to two.
        val unbounded = CueCollector(-9223372036854775807L, emitted::add)
        ChannelHandler(unbounded, 23).accept(TimedCues(0, 1, listOf("c")))
        assertEquals(2, emitted.size)

        val builder = ImmutableList.builder<Any>()
        val cues = TimedCues(0, 1, listOf("d"))
        // Kind 0 on a Guava ImmutableList.Builder must add the TimedCues as is, without encoding.
        ChannelHandler(builder, 0).accept(cues)
        assertEquals(listOf(cues), builder.build())
    }

    @Test
    fun closedCaptionsFromSei() {
        val cc = byteArrayOf(0xFC.toByte(), 0x41, 0x42, 0xFC.toByte(), 0x43, 0x44)
        // Payload type 4 with size 17 covers every byte after the size, through this array's last
        // 0xFF.
        val ga94 = byteArrayOf(4, 17, 0xB5.toByte(), 0, 0x31, 0x47, 0x41, 0x39, 0x34, 3, 0x42, 0xFF.toByte()) + cc + byteArrayOf(0xFF.toByte())
        // Payload type 5 with size 2, which the parser skips whole.
        val other = byteArrayOf(5, 2, 1, 2)
        val outputs = listOf(ArrayList<Any>(), ArrayList<Any>())
        val handler = ChannelHandler(SeiProcessor(outputs.map { out -> util.ValueConsumer { out += it } }), 0)
        // The final byte stays unread because the loop stops with one byte left.
        handler.consume(77, ParsableBytes(other + ga94 + byteArrayOf(0x80.toByte())))
        // Only the skipped payload, so this call adds nothing and each output holds a single cue.
        handler.consume(78, ParsableBytes(other + byteArrayOf(0x80.toByte())))
        for (output in outputs) {
            // Both outputs must hold the cue from time 77 with the six copied bytes.
            val cues = output.single() as EncodedCues
            assertEquals(77, cues.startTime)
            assertArrayEquals(cc, cues.data)
        }
    }
}
