/*
 * Runs one RequestTask for each delivered intent on the IntentService worker thread. Once the task
 * reports success, it cancels the scheduled alarm through RequestScheduler and stops the service.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.app.IntentService
import android.content.Intent

import lib.sdk.common.core.analytics.logging.Logger
import lib.sdk.common.core.analytics.worker.request.RequestScheduler
import lib.sdk.common.core.analytics.worker.request.RequestState
import lib.sdk.common.core.analytics.worker.request.RequestTask

internal class RequestIntentService :
    IntentService("faster_request_intent_service") {

  override fun onHandleIntent(intent: Intent?) {
    val task = RequestTask(this)
    // Only SUCCESS unschedules; any other state leaves RequestScheduler untouched.
    task.setListener { state ->
      if (state == RequestState.SUCCESS) {
        Logger.d("Alarm Manager: Unscheduled job")
        RequestScheduler.unschedule(this)
        this.stopSelf()
      }
    }
    task.execute()
  }
}
