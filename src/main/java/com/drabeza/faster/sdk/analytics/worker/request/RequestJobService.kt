/*
 * Runs RequestTask as a JobScheduler job and reports completion through jobFinished from the
 * task's listener. It asks for a reschedule only when the task reports FAILURE.
 */
package com.drabeza.faster.sdk.analytics.worker.request

import android.annotation.TargetApi
import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build

import lib.sdk.common.core.analytics.logging.Logger
import lib.sdk.common.core.analytics.worker.request.RequestState
import lib.sdk.common.core.analytics.worker.request.RequestTask

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class RequestJobService : JobService() {

    /**
     * Kept so onStopJob can stop the task that onStartJob launched.
     */
    private var task: RequestTask? = null

    override fun onStartJob(params: JobParameters?): Boolean {
        val task = RequestTask(this)
        task.setListener { state ->
            val needsReschedule = when (state) {
                RequestState.SUCCESS -> {
                    Logger.d("Job Scheduler: Unscheduled job")
                    false
                }
                RequestState.FAILURE -> true
            }
            this.jobFinished(params, needsReschedule)
        }
        task.execute()
        this.task = task
        // Returning true keeps the job running after onStartJob returns, until the listener calls
        // jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters?): Boolean {
        task?.stop()
        // Returning false tells the system not to reschedule a job it stopped.
        return false
    }

}
