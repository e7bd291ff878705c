/*
 * Records the session's last-activity time on both the device clock and the NTP clock, and mirrors
 * both values in internal storage under fixed keys so they survive restarts. Construction restores
 * the stored values, and updateCheckpoints overwrites them with the current times.
 * isSessionExpired measures the device-clock gap against the configured inactivity.
 * createCheckpoints turns the stored values into the timestamps used when a session is closed.
 */
package analytics.core

import app.session.SdkConfiguration
import app.logging.FasterLogger
import app.time.NtpService
import app.storage.StorageProvider
import app.storage.StorageType
import com.drabeza.faster.sdk.analytics.model.Session
import java.time.Clock
import java.util.Date

class SessionClock(
    private val clock: Clock,
    private val ntpService: NtpService,
    private val storage: StorageProvider,
    private val configuration: SdkConfiguration,
) {

    /**
     * A null value means no activity has been recorded, and isSessionExpired treats that as
     * expired.
     */
    private var sessionCheckpoint: Long? = null
    private var ntpCheckpoint: Long? = null

    init {
        // If restoring fails, for example because stored text is not numeric and toLong throws,
        // the error is logged and the checkpoints stay null.
        try {
            restoreCheckpoints()
        } catch (e: Exception) {
            FasterLogger.logError("Error while retrieving session checkpoints from storage.", e)
        }
    }

    fun now(): Date = Date(clock.millis())

    fun ntpNow(): Date? = ntpService.getCurrentDate()

    fun createCheckpoints(session: Session): Pair<SessionCheckpoint.Device, SessionCheckpoint.Ntp?> {
        // Without a stored checkpoint, the current device time is used as the close time.
        val sessionStartTime = sessionCheckpoint ?: now().time

        val deviceCheckpoint = SessionCheckpoint.Device(sessionStartTime)

        // An NTP checkpoint is returned only when the session started with an NTP time and an NTP
        // checkpoint is stored; every other case yields a null second value.
        return if (session.ntpStartedAt != null && ntpCheckpoint != null) {
            deviceCheckpoint to SessionCheckpoint.Ntp(ntpCheckpoint!!)
        } else if (session.ntpStartedAt != null && ntpCheckpoint == null) {
            // no NTP checkpoint is stored, so only the device checkpoint is used
            deviceCheckpoint to null
        } else {
            // the session has no NTP start time
            deviceCheckpoint to null
        }
    }

    private fun restoreCheckpoints() {
        val storage = this.storage.getStorage(StorageType.INTERNAL)
        // Restoring goes through the setters, so each restored value is written back to storage
        // unchanged.
        storage.get(SESSION_CHECKPOINT_KEY)?.toLong()?.let {
            setSessionCheckpoint(it)
        }
        storage.get(NTP_SESSION_CHECKPOINT_KEY)?.toLong()?.let {
            setNtpCheckpoint(it)
        }
    }

    @Synchronized
    fun isSessionExpired(): Boolean {
        // The millisecond difference is compared directly with sessionInactivity. With checkpoint
        // 1000, now 1500 and inactivity 300, 500 > 300 gives expired; a gap of exactly 300 does
        // not.
        return sessionCheckpoint
            ?.let { (now().time - sessionCheckpoint!!) > configuration.sessionInactivity }
            ?: true
    }

    private fun setSessionCheckpoint(value: Long?) {
        sessionCheckpoint = value
        // A null value removes the key, so storage always mirrors the field.
        sessionCheckpoint?.let {
            storage.getStorage(StorageType.INTERNAL).write(SESSION_CHECKPOINT_KEY, it.toString())
        } ?: storage.getStorage(StorageType.INTERNAL).remove(SESSION_CHECKPOINT_KEY)
    }

    private fun setNtpCheckpoint(value: Long?) {
        ntpCheckpoint = value
        ntpCheckpoint?.let {
            storage.getStorage(StorageType.INTERNAL).write(NTP_SESSION_CHECKPOINT_KEY, it.toString())
        } ?: storage.getStorage(StorageType.INTERNAL).remove(NTP_SESSION_CHECKPOINT_KEY)
    }

    @Synchronized
    fun updateCheckpoints() {
        val date = now()
        setSessionCheckpoint(date.time)

        val ntpDate = ntpNow()
        // When NTP time is unavailable, the NTP checkpoint is cleared rather than left at an older
        // value.
        setNtpCheckpoint(ntpDate?.time)
    }

    companion object {
        private const val SESSION_CHECKPOINT_KEY = "faster_session_checkpoint"
        private const val NTP_SESSION_CHECKPOINT_KEY = "faster_session_ntp_checkpoint"
    }
}
