/*
 * Relays an alarm broadcast to the request pipeline by starting RequestIntentService, which runs
 * the pending request work off the main thread.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import lib.sdk.common.core.analytics.logging.Logger

class RequestAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Logger.d("Request Broadcast received, starting Request Intent")
        context.startService(Intent(context, RequestIntentService::class.java))
    }
}
