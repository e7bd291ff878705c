package com.talmenix.fixed_rate_timer

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import g.g.j.l

import timer.plugin.res.Drawables
import timer.plugin.res.Strings

/**
 * Foreground service that keeps a repeating alarm broadcasting the task action.
 */
class FixedRateTimerService : Service() {

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * Only the "START" action schedules the alarm. A null intent, as the platform passes when it
   * restarts a sticky service, cancels the alarm and stops instead.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    return if (intent?.action == "START") {
      // Period in milliseconds; 60000 (one minute) when the extra is absent.
      val time = intent.getLongExtra("duration", 60000L)
      // The first trigger is the current time, so the task fires at once. Sending START again
      // replaces the alarm, because the PendingIntent is the same.
      alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), time, createTaskIntent(applicationContext))
      try {
        startForeground(NOTIFICATION_ID, createNotification(applicationContext))
      } catch (e: Exception) {
        // A failure to enter the foreground is ignored
      }
      // Sticky, so the service is restarted while the timer is meant to keep running.
      START_STICKY
    } else {
      // Cancelling finds the alarm only because createTaskIntent rebuilds an equal PendingIntent,
      // with the same request code and action.
      alarmMgr.cancel(createTaskIntent(applicationContext))
      try {
        stopForeground(true)
      } catch (e: Exception) {
        // A failure to leave the foreground is ignored
      }
      stopSelf()
      START_NOT_STICKY
    }
  }

  companion object {

    private const val NOTIFICATION_ID = 133757
    private const val NOTIF_CHANNEL_ID = "br.com.ifood.partner.channel"

    /**
     * Simple PendingIntent creation for background scheduled (or "cyclical") task execution
     *
     * @param context: The current application context
     * @return The created PendingIntent
     */
    fun createTaskIntent(context: Context): PendingIntent {
      // Broadcast target for the repeating alarm. The request code and action must stay fixed, or
      // cancel will no longer find the scheduled alarm.
      val flags = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        PendingIntent.FLAG_IMMUTABLE
      } else {
        0
      }
      return PendingIntent.getBroadcast(context, NOTIFICATION_ID, Intent("br.com.ifood.partner.task"), flags)
    }

    /**
     * Creates the default notification to be used in foreground service
     *
     * @param context: The current application context
     * @return The created notification
     */
    fun createNotification(context: Context): Notification {
      // Channels exist only on O and later. Creating an existing channel ID again is allowed, so
      // this runs on every call.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        val chan = NotificationChannel(NOTIF_CHANNEL_ID, context.getString(Strings.notificationTitle), NotificationManager.IMPORTANCE_NONE)
        // ARGB with full alpha. The literal exceeds the Int range, so it is a Long until
        // converted.
        chan.lightColor = 0xFFE00312.toInt()
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(chan)
      }

      // The same channel ID created above is passed here.
      val builder: l.e = l.e(context, NOTIF_CHANNEL_ID)
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
        builder.L(Notification.VISIBILITY_PRIVATE)
      }
      builder.J(true)
      builder.u(context.getString(Strings.notificationTitle))
      builder.t(context.getString(Strings.notificationText))
      builder.H()
      builder.o(Notification.CATEGORY_SERVICE)
      builder.Q(Drawables.notificationIcon)
      builder.n(1)
      return builder.c()
    }
  }
}
