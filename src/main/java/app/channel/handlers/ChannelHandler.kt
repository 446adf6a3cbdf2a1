/*
 * Adapts one target object to many callback interfaces and picks the behaviour from the kind
 * number given at construction. Each callback casts the stored target to the type that branch
 * expects, so a handler is only usable through the interfaces that fit its kind and target. The
 * branches cover several areas: future completers, cue collection, view matching, object
 * construction, camera image capture, message channels with list-based replies, location results,
 * screen flash completion and platform method calls for device info, meeting audio and screen
 * capture. The method-call branches answer through the passed MethodResult, in some cases later
 * from a waiter posted to the target's handler.
 */
package app.channel.handlers

import app.plugin.FutureFunction
import app.plugin.PluginHandler
import app.plugin.PluginSupport
import app.plugin.ScreenCaptureHandler
import app.plugin.ServiceStarter

import camera.AsyncTransform
import camera.CaptureError

import cameracore.CallbackRunnable
import cameracore.CameraRegistry
import cameracore.ImageAvailableSource
import cameracore.ImageListener

import camerapipe.CameraLog

import captions.CaptionSei
import encoding.CueSerializer
import flash.ScreenFlashState
import functions.MappingFunction
import futures.FutureCompleter
import futures.FutureResolver
import geolocation.ServiceStatusRequest
import listeners.FlashCompletionListener
import loader.FetchRequest
import location.LastLocationRequest
import media.SeiProcessor
import messaging.CallHandler
import messaging.IncomingMessageHandler
import messaging.MethodInvocation
import messaging.ReplyListener
import pipeline.CaptureProcessor
import request.CaptureFailure
import results.MethodResult
import sei.ParsableBytes
import sei.SeiHandler
import service.AudioServiceWaiter
import service.ForegroundServiceWaiter
import settings.LocationRequestFlow
import surface.SettableResult
import surface.SurfaceOutputHolder
import text.CueCollector
import text.EncodedCues
import text.TimedCues
import transforms.VoidFunction
import util.ValueConsumer
import views.ViewMatcher

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.location.Location
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebStorage

import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.internal.UnsafeAllocator
import com.google.gson.internal.ObjectConstructor
import com.caltalix.app.MainActivity
import com.caltalix.app.MeetingAudioForegroundService

import java.lang.reflect.Constructor
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The pair of target and kind is fixed for the handler's lifetime, and a target that does not
 * match the branch chosen by kind fails with a ClassCastException at the first cast.
 */
class ChannelHandler(
    @JvmField val target: Any,
    @JvmField val kind: Int,
) :
    ReplyListener,
    IncomingMessageHandler,
    ViewMatcher,
    ImageListener,
    FutureResolver,
    OnCompleteListener<Any>,
    OnSuccessListener<Any>,
    OnFailureListener,
    AsyncTransform,
    CallHandler,
    ValueConsumer,
    SeiHandler,
    FlashCompletionListener,
    MappingFunction,
    ObjectConstructor<Any> {

    /**
     * Stores the completer on the target, or hands it to a background task, and returns a label
     * string that describes the future; the kind decides which of these happens.
     */
    override fun attachCompleter(completer: FutureCompleter): Any {
        when (kind) {
            // The registry's lock is held while its completer is set.
            9 -> synchronized((target as CameraRegistry).lock) {
                target.completer = completer
                return "CameraRepository-deinit"
            }

            10 -> {
                val target = target as FetchRequest
                // The completer goes to a CallbackRunnable on the background executor, so this
                // call returns before that work runs.
                CameraLog.backgroundExecutor().execute(CallbackRunnable(2, target, completer))
                // The label carries the uptime at the moment of the call, in milliseconds, so two
                // fetches of the same request get different labels.
                return "$target [fetch@${SystemClock.uptimeMillis()}]"
            }

            19 -> {
                val target = target as SettableResult
                target.completer = completer
                return "SettableFuture hashCode: ${target.hashCode()}"
            }

            else -> {
                // Every kind other than 9, 10 and 19 falls through to here and is treated as a
                // surface output's close completer.
                val target = target as SurfaceOutputHolder
                target.closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
        }
    }
    override fun accept(value: Any) {
        when (kind) {
            // Each cue batch is serialized and always stored in the collector, and it is also
            // emitted when the check below passes.
            23 -> {
                val timedCues = value as TimedCues
                val target = target as CueCollector
                // The encoded entry keeps the batch's start time, and the cue list is serialized
                // together with its duration.
                val encodedCues = EncodedCues(timedCues.startTime, CueSerializer.encode(timedCues.duration, timedCues.cues))
                target.encodedCues.add(encodedCues)
                // Emission happens when outputStartTime equals the fixed constant or when the
                // batch ends no earlier than outputStartTime. For example, with outputStartTime
                // 5000, a batch ending at 4000 is only stored, while one ending at 6000 is stored
                // and emitted.
                if (target.outputStartTime == -9223372036854775807L || timedCues.endTime >= target.outputStartTime) {
                    target.emit(encodedCues)
                }
            }

            else -> (target as ImmutableList.Builder<Any>).add(value as TimedCues)
        }
    }
    /**
     * Delegates to the target function and casts its result to a ListenableFuture, so a result of
     * any other type throws.
     */
    override fun apply(input: Any?): ListenableFuture<*> {
        return (target as FutureFunction).call(input) as ListenableFuture<*>
    }
    /**
     * Returns true as soon as the view is an instance of any class in the target array, checked in
     * array order, and returns false for an empty array.
     */
    override fun matches(view: View): Boolean {
        for (index in 0 until (target as Array<Class<*>>).size) {
            if (target[index].isInstance(view)) {
                return true
            }
        }
        return false
    }

    override fun construct(): Any {
        return when (kind) {
            // Kind 28 calls the reflective no-argument constructor, so any exception the
            // constructor throws reaches the caller.
            28 -> (target as Constructor<*>).newInstance()
            else -> UnsafeAllocator.INSTANCE.newInstance(target as Class<*>)
        }
    }

    /**
     * Takes the newest image from the source and hands it to the capture processor. A failure is
     * reported against the current request only, so when no request is current a missing image is
     * dropped without any report.
     */
    override fun onImageAvailable(source: ImageAvailableSource) {
        val target = target as CaptureProcessor

        try {
            val image = source.acquireLatestImage()
            CameraLog.debug(
                "CaptureNode",
                "OnImageAvailableListener: mCurrentRequest ID = ${target.currentRequest?.requestId}, image.isNull = ${image == null}"
            )
            if (image != null) {
                target.onImage(image)
            } else {
                // Acquiring failed: report the failure.
                target.currentRequest?.let {
                    // The same error is built here as in the catch block below, but without a
                    // cause, because no exception was thrown.
                    val error = CaptureError(2, "Failed to acquire latest image", null)
                    target.onError(CaptureFailure(it.requestId, error))
                }
            }

        } catch (exception: IllegalStateException) {
            target.currentRequest?.let {
                val error = CaptureError(2, "Failed to acquire latest image", exception)
                target.onError(CaptureFailure(it.requestId, error))
            }

        }

    }

    /**
     * Both kinds read an identifier from the first element of the message list and register a new
     * instance under it. The reply is a one-element list holding null on success, or a
     * three-element error list on failure.
     */
    override fun onMessage(message: Any?, channelReply: ReplyListener) {
        when (kind) {
            1 -> {
                val target = target as ProxyApi
                val identifier = (message as List<*>)[0] as Long
                val reply: List<Any?> = try {
                    // Kind 1 registers the shared WebStorage instance, while the other kinds
                    // register a new ApiInstance that wraps the target.
                    target.registrar.instanceManager.addInstance(identifier, WebStorage.getInstance())
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is ChannelError) {
                        // A ChannelError passes its own code, message and details, and these are
                        // the three entries that reply() reads back at indexes 0, 1 and 2.
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        // Any other throwable is turned into its simple class name, its string
                        // form, and its cause together with its stack trace, so the caller always
                        // gets three entries.
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                channelReply.reply(reply)
            }

            else -> {
                val target = target as ProxyApi
                val pigeonIdentifierArg = (message as List<*>)[0] as Long
                val reply: List<Any?> = try {
                    target.registrar.instanceManager.addInstance(pigeonIdentifierArg, ApiInstance(target))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is ChannelError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                channelReply.reply(reply)
            }
        }
    }

    override fun onCompleted() {
        val target = target as ScreenFlashState
        // Completion runs under the flash state's lock. A missing pending listener is only logged
        // as a warning, and complete() is still called.
        synchronized(target.lock) {
            if (target.pendingListener == null) {
                CameraLog.warn("ScreenFlashWrapper", "apply: pendingListener is null!")
            }
            target.complete()
        }
    }

    override fun consume(presentationTime: Long, buffer: ParsableBytes) {
        // Hands the timestamp and SEI payload to the caption parser, which writes to every output
        // of the processor.
        CaptionSei.consume(presentationTime, buffer, (target as SeiProcessor).outputs)
    }

    /**
     * Reads a channel response for one proxy type; kinds 0, 2, 3 and 5 and the default branch
     * differ only in the type name used. A list with more than one entry is treated as an error of
     * code, message and details. A list of one entry or none means success and needs no action,
     * and a response that is not a list means the channel could not be reached.
     */
    override fun reply(response: Any?) {
        when (kind) {
            0 -> {
                val target = target as PendingCallback
                if (response is List<*>) {
                    if (response.size > 1) {
                        val code = response[0] as String
                        val message = response[1] as String
                        // Index 2 is read as the details, so an error list needs three entries, as
                        // onMessage produces.
                        PluginSupport.replyFailure(
                            ChannelError(
                                code,
                                message,
                                response[2] as String?
                            ), "WebStorage", target.callback
                        )
                    }
                } else {
                    // The "channel-error" code with an empty details string is passed along with
                    // the channel name of the failed call.
                    PluginSupport.replyChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebStorage.pigeon_newInstance'.",
                        "",
                        "WebStorage",
                        target.callback
                    )
                }
            }

            2 -> {
                val target = target as PendingCallback
                if (response is List<*>) {
                    if (response.size > 1) {
                        val code = response[0] as String
                        val message = response[1] as String
                        PluginSupport.replyFailure(
                            ChannelError(
                                code,
                                message,
                                response[2] as String?
                            ), "WebView", target.callback
                        )
                    }
                } else {
                    PluginSupport.replyChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebView.pigeon_newInstance'.",
                        "",
                        "WebView",
                        target.callback
                    )
                }
            }

            3 -> {
                val target = target as PendingCallback
                if (response is List<*>) {
                    if (response.size > 1) {
                        val code = response[0] as String
                        val message = response[1] as String
                        PluginSupport.replyFailure(
                            ChannelError(
                                code,
                                message,
                                response[2] as String?
                            ), "WebViewClient", target.callback
                        )
                    }
                } else {
                    PluginSupport.replyChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewClient.pigeon_newInstance'.",
                        "",
                        "WebViewClient",
                        target.callback
                    )
                }
            }

            5 -> {
                val target = target as PendingCallback
                if (response is List<*>) {
                    if (response.size > 1) {
                        val code = response[0] as String
                        val message = response[1] as String
                        PluginSupport.replyFailure(
                            ChannelError(
                                code,
                                message,
                                response[2] as String?
                            ), "WebViewPoint", target.callback
                        )
                    }
                } else {
                    PluginSupport.replyChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebViewPoint.pigeon_newInstance'.",
                        "",
                        "WebViewPoint",
                        target.callback
                    )
                }
            }

            else -> {
                val target = target as PendingCallback
                if (response is List<*>) {
                    if (response.size > 1) {
                        val code = response[0] as String
                        val message = response[1] as String
                        PluginSupport.replyFailure(
                            ChannelError(
                                code,
                                message,
                                response[2] as String?
                            ), "X509Certificate", target.callback
                        )
                    }
                } else {
                    PluginSupport.replyChannelError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.X509Certificate.pigeon_newInstance'.",
                        "",
                        "X509Certificate",
                        target.callback
                    )
                }
            }
        }

    }

    /**
     * Reports whether location services are usable. A failed task and a successful task with a
     * null response both give the same error, built from code 3.
     */
    override fun onComplete(task: Task<Any>) {
        val target = target as ServiceStatusRequest
        if (!task.isSuccessful) {
            val errorCode = PluginSupport.errorCode(3)
            val description = PluginSupport.errorMessage(3)
            target.result.error(errorCode, description, null)
        } else {
            val response = task.result as LocationSettingsResponse?
            if (response != null) {
                val locationSettingsStates = response.locationSettingsStates
                // When the settings states are null, both flags become false and the result is
                // success(false) rather than an error.
                val isGpsUsable = (locationSettingsStates != null && locationSettingsStates.isGpsUsable)
                val isNetworkLocationUsable = (locationSettingsStates != null && locationSettingsStates.isNetworkLocationUsable)

                // Location services are enabled as long as one of GPS or Network location services are available.
                val isLocationServiceEnabled = isGpsUsable || isNetworkLocationUsable
                // For example, a device with GPS off and network location on gives true.
                target.result.success(isLocationServiceEnabled)
            } else {
                val errorCode = PluginSupport.errorCode(3)
                val description = PluginSupport.errorMessage(3)
                target.result.error(errorCode, description, null)
            }

        }
    }

    /**
     * The failure's exception is not passed on; the request only receives error code 2.
     */
    override fun onFailure(exception: Exception) {
        Log.e("Geolocator", "Error trying to get last the last known GPS location")
        (target as LastLocationRequest).onError(2)
    }

    /**
     * Dispatches on kind first and then on the method name. Kind 16 serves device info through
     * MainActivity, kind 17 controls the meeting audio service, and every other kind handles
     * screen capture. Unknown method names get notImplemented().
     */
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        when(kind) {
            16 -> {
                val target = target as MainActivity
                when (call.method) {
                    "getAndroidSdkInt" -> {
                        result.success(Build.VERSION.SDK_INT)
                    }
                    "getAndroidBuildInfo" -> {

                        // A null Build field becomes an empty string, so every key is present with
                        // a String value.
                        val buildInfo = mapOf(
                            Pair("board", Build.BOARD ?: ""),
                            Pair("hardware", Build.HARDWARE ?: ""),
                            Pair("product", Build.PRODUCT ?: ""),
                            Pair("brand", Build.BRAND ?: ""),
                            Pair("manufacturer", Build.MANUFACTURER ?: ""),
                            Pair("model", Build.MODEL ?: ""),
                            Pair("device", Build.DEVICE ?: ""),
                            Pair("host", Build.HOST ?: "")
                        )

                        result.success(buildInfo)

                    }
                    "getUniqueId" -> {
                        val contentResolver =
                            target.applicationContext.contentResolver
                        val androidId =
                            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                        var uniqueId = ""
                        if (!androidId.isBlank()) {
                            try {
                                // Hashes "android-id:" followed by the ID as UTF-8 with SHA-256
                                // and writes each byte as two lowercase hex digits. The result is
                                // the 11-character prefix plus 64 hex characters, 75 characters in
                                // all.
                                val digest = MessageDigest.getInstance("SHA-256")
                                    .digest("android-id:$androidId".toByteArray(StandardCharsets.UTF_8))
                                uniqueId = "v2:android:" + digest.joinToString("") { "%02x".format(it) }
                            } catch (_: Exception) {
                            }
                        }
                        if (uniqueId.isEmpty()) {
                            result.error("UNAVAILABLE", "Unique ID not available.", null)
                        } else {
                            result.success(uniqueId)
                        }
                    }

                    else -> result.notImplemented()
                }

            }
            17 -> {
                val target = target as PluginHandler
                when (call.method) {
                    "start" -> {
                        // A missing or null owner becomes an empty string and is rejected.
                        val owner = call.argument("owner") as String? ?: ""
                        if (owner.isEmpty()) {
                            result.error("meeting_audio_owner", "Meeting owner required", null)
                        } else {
                            // Switching to a new owner cancels pending work before the new owner
                            // is stored.
                            if (target.owner != owner) {
                                // The owner is changed before the microphone permission check, so
                                // a call that fails the permission check still leaves the new
                                // owner in place.
                                target.cancelPending()
                                target.owner = owner
                            }

                            // Only a Boolean true turns the microphone on, so a missing or
                            // non-Boolean argument means no microphone.
                            val withMicrophone = call.argument("microphone") == true
                            if (withMicrophone && target.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                                result.error("meeting_microphone_permission", "Microphone permission required", null)
                                return
                            }
                            // When the service is already running for this owner and any
                            // microphone request is already met, the call succeeds at once and no
                            // intent is sent.
                            if (
                                MeetingAudioForegroundService.running &&
                                MeetingAudioForegroundService.activeOwner == owner &&
                                (!withMicrophone || MeetingAudioForegroundService.microphoneActive)
                            ) {
                                result.success(true)
                            } else {
                                try {
                                    val intent = Intent(target.context, MeetingAudioForegroundService::class.java)
                                        .putExtra("owner", owner)
                                        .putExtra("microphone", withMicrophone)
                                        .putExtra("title", call.argument("title") as String?)
                                        .putExtra("text", call.argument("text") as String?)
                                    // From API 26 on, the service is started through the
                                    // foreground-service path, and older versions use
                                    // startService.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        ServiceStarter.startForegroundService(target.context, intent)
                                    } else {
                                        target.context.startService(intent)
                                    }

                                    // The waiter gets a deadline five seconds after the current
                                    // uptime. For example, an uptime of 120000 gives 125000.
                                    val deadline = SystemClock.uptimeMillis() + 5000
                                    // The waiter is stored in target.pending with its result
                                    // before it is posted, so cancelPending can see it, and the
                                    // result is answered later rather than here.
                                    target.handler.post(
                                        AudioServiceWaiter(
                                            target,
                                            owner,
                                            withMicrophone,
                                            result,
                                            deadline
                                        ).also { target.pending[it] = result }
                                    )
                                } catch (_: RuntimeException) {
                                    result.error(
                                        "meeting_audio_service_unavailable",
                                        "Cannot start meeting audio service",
                                        null
                                    )
                                }
                            }
                        }
                    }
                    "stop" -> {
                        // Only the current owner can stop the service, but every stop call answers
                        // true, including when the owner does not match.
                        if (call.argument("owner") == target.owner) {
                            // The owner is cleared before pending waiters are cancelled and before
                            // the service is stopped.
                            target.owner = ""
                            target.cancelPending()
                            target.context.stopService(
                                Intent(target.context, MeetingAudioForegroundService::class.java)
                            )
                        }
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }

            }
            else -> {
                val target = target as ScreenCaptureHandler
                when (call.method) {
                    "waitForForegroundService" -> {
                        // Like meeting audio start, this posts a waiter with a five-second
                        // deadline and records it in pending, and the answer comes from that
                        // waiter.
                        val deadline = SystemClock.uptimeMillis() + 5000
                        target.handler.post(
                            ForegroundServiceWaiter(
                                target,
                                result,
                                deadline
                            ).also { target.pending[it] = result }
                        )
                    }
                    "displayCaptureSize" -> {
                        // getRealSize gives the full display size, including areas used by system
                        // bars.
                        val windowManager = target.context.getSystemService(Context.WINDOW_SERVICE)
                            as WindowManager
                        // This uses the default display of the window manager, and the result map
                        // holds its width and height in pixels.
                        val display = windowManager.defaultDisplay
                        val point = Point()
                        display.getRealSize(point)
                        result.success(
                            mapOf(
                                Pair("width", point.x),
                                Pair("height", point.y)
                            )
                        )
                    }
                    else -> result.notImplemented()
                }

            }
        }

    }

    override fun onSuccess(value: Any?) {
        when(kind) {
            12 -> {
                // Kind 12 continues with the request stored on the flow, and the success value
                // itself is ignored.
                val target = target as LocationRequestFlow
                target.proceed(target.pendingRequest)
            }
            else -> (target as LastLocationRequest).onLocation(value as Location?)
        }
    }

    override fun map(input: Any?): Any? {
     // The result is cast to Void?, so only a null result passes, and any non-null value from the
     // function throws ClassCastException.
     return (target as VoidFunction).call(input) as Void?
    }
}
