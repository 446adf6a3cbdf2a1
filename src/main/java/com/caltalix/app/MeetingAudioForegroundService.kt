/*
 * Runs a foreground service that shows an ongoing call notification built from the intent's title
 * and text; tapping it opens the app's launch activity. Each start request recreates the channel,
 * rebuilds the notification and calls startForeground with the media playback type, adding the
 * microphone type when requested or already held by the same owner. The companion's volatile
 * fields publish whether the service is running, which owner started it and whether the microphone
 * type is active. They change only after startForeground succeeds and are reset in onDestroy.
 */
package com.caltalix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

class MeetingAudioForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A null intent carries no title or owner to show, so the service stops at once, and
        // START_NOT_STICKY keeps the system from restarting it.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                title,
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            // Creating a channel whose ID already exists does not duplicate it, so this step
            // repeats safely on every start.
            nm.createNotificationChannel(ch)
        }

        val launch = packageManager.getLaunchIntentForPackage(packageName)
        // Null when the package has no launch intent, which leaves the notification without a tap
        // action.
        val contentPi = launch?.let {
            PendingIntent.getActivity(
                this,
                REQ_CODE,
                it,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }

        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        })
            .setSmallIcon(R.drawable.ic_stat_meeting_service)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(contentPi)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

        val owner = intent.getStringExtra(EXTRA_SERVICE_OWNER).orEmpty()
        // The same owner keeps the microphone type it already had.
        val needMic = activeOwner == owner && microphoneActive ||
            intent.getBooleanExtra(EXTRA_FOREGROUND_SERVICE_MICROPHONE, false)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The microphone type is requested only on R and later; on Q the service uses only
                // media playback.
                val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && needMic) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                }
                startForeground(NOTIFICATION_ID, notification, type)
            } else {
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION_ID, notification)
            }
        } catch (e: RuntimeException) {
            // If startForeground is refused, the service stops and the companion state keeps its
            // previous values.
            stopSelf()
            return START_NOT_STICKY
        }
        activeOwner = owner
        microphoneActive = needMic
        running = true
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Clears the published state, so a later start by any owner begins without the microphone
        // type.
        running = false
        activeOwner = ""
        microphoneActive = false
        super.onDestroy()
    }

    companion object {
        @JvmField
        @Volatile
        var running: Boolean = false

        @JvmField
        @Volatile
        var activeOwner: String = ""

        @JvmField
        @Volatile
        var microphoneActive: Boolean = false

        private const val CHANNEL_ID = "meeting_audio"
        private const val NOTIFICATION_ID = 7412
        private const val REQ_CODE = 7412
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_SERVICE_OWNER = "owner"
        private const val EXTRA_FOREGROUND_SERVICE_MICROPHONE = "microphone"
    }
}
