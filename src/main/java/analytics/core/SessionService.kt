/*
 * Manages the single current session: it creates, renews, refreshes and closes it, saves it in the
 * session store, and queues create, snapshot and close requests on the persistent queue. One
 * ReentrantLock guards store reads and writes. Nested calls such as renewSession → closeSession →
 * createSession depend on the lock being reentrant. SessionClock checkpoints decide expiry and are
 * refreshed when a session is created and on foreground activity. Each create, update and close is
 * announced on a conflated channel, so a slow reader sees only the newest session.
 */
package analytics.core

import app.analytics.model.Device
import app.analytics.request.CloseRequest
import api.Endpoints
import app.analytics.request.SessionRequest
import app.analytics.request.SessionSnapshotRequest
import app.logging.FasterLogger
import com.drabeza.faster.sdk.analytics.lifecycle.LifecycleService
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.services.http.v1.FasterRequest
import analytics.queue.PersistentRequestQueue
import analytics.store.SessionStore
import common.DispatcherProvider
import device.info.ChannelAction
import device.info.notifyAction
import http.CachePriority
import kotlinx.coroutines.channels.Channel
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SessionService(
    private val lifecycleService: LifecycleService,
    private val sessionStore: SessionStore,
    private val queue: PersistentRequestQueue,
    private val sessionClock: SessionClock,
    private val dispatcherProvider: DispatcherProvider,
    private val keepSessionsOpenedInBackground: Boolean,
) {
    /**
     * A conflated channel keeps only the latest unread value, so earlier sessions can be
     * overwritten before anyone reads them.
     */
    val sessionCreatedEvents = Channel<Session>(Channel.CONFLATED)
    val sessionUpdatedEvents = Channel<Session>(Channel.CONFLATED)
    val sessionClosedEvents = Channel<Session>(Channel.CONFLATED)

    private val lock = ReentrantLock()

    /**
     * Session creation is queued at HIGH priority; close and snapshot requests use NORMAL.
     */
    private fun buildSessionRequest(session: Session, device: Device) =
            FasterRequest(
                method = Endpoints.createSessionMethod,
                path = "v3/session",
                body = SessionRequest(
                    sessionId = session.id,
                    deviceId = device.id,
                    userId = session.userId,
                    geoPoint = session.geoPoint,
                    systemVersion = device.systemVersion,
                    appVersion = device.appVersion,
                    buildNumber = device.buildNumber,
                    sdkVersion = device.sdkVersion,
                    pushToken = device.pushToken,
                    cloudId = device.cloudId,
                    carrierId = device.carrierId,
                    timezone = device.timezone,
                    language = device.language,
                    properties = device.properties,
                    sessionProperties = session.properties,
                    createdInBackground = session.createdInBackground,
                    timestamp = session.startedAt,
                    ntpTimestamp = session.ntpStartedAt
                ).toMap(),
                priority = CachePriority.HIGH
            )

    fun createSession(remotelyPersisted: Boolean = false): Session {
        // By default the new session is not yet remotely persisted, so getOrCreateSession will
        // later queue its creation request.
        val session = newSession().copy(remotelyPersisted = remotelyPersisted)
        // createSession can be called while getOrCreateSession already holds the lock, which works
        // because the lock is reentrant.
        lock.withLock { sessionStore.save(session) }
        // Updating the checkpoints keeps the new session from being judged expired right away.
        syncCheckpoints()
        sessionCreatedEvents.notifyAction(session, ChannelAction.SESSION_CREATED)
        return session
    }

    fun syncCheckpoints() {
        sessionClock.updateCheckpoints()
    }

    fun closeSession(session: Session) {
        lock.withLock {
            // This checks the closed flag of the session passed in, not the stored one. Returning
            // from inside withLock still releases the lock.
            if (session.closed) return
            sessionClosedEvents.notifyAction(session, ChannelAction.SESSION_CLOSED)
            // A session that was never sent to the backend gets no close request and is not saved
            // as closed.
            if (session.remotelyPersisted) {
                sessionStore.save(session.copy(closed = true))
                sendCloseRequest(session.id, sessionClock.createCheckpoints(session))
            }
        }
    }

    fun getOrCreateSession(device: Device): Session = lock.withLock {
        // The returned value is the loaded or newly created instance, not the copy saved with
        // remotelyPersisted = true.
        val session = sessionStore.load() ?: createSession()
        // Only the first call for a session queues the creation request; later loads see
        // remotelyPersisted set.
        if (!session.remotelyPersisted) {
            sendRequest(buildSessionRequest(session, device))
            sessionStore.save(session.copy(remotelyPersisted = true))
        }
        return@withLock session
    }

    fun onAppForegroundChanged() {
        if (keepSessionsOpenedInBackground) {
            checkSessionStateKeepOpen()
        } else {
            checkSessionState()
        }
    }

    private fun checkSessionState() {
        lock.withLock {
            sessionStore.load()?.let { session ->
                val expired = sessionClock.isSessionExpired()
                val backgrounded = lifecycleService.isInBackground()
                // The first matching branch wins. In the foreground, the session is renewed if it
                // expired or was created in the background; otherwise its checkpoints are
                // refreshed. In the background, an expired session is closed and an active one is
                // left alone. For example, createdInBackground true, not expired, foreground →
                // renewed.
                when {
                    (session.createdInBackground || expired) && !backgrounded -> {
                        logReset(expired, session)
                        renewSession()
                    }
                    !expired && !backgrounded -> syncCheckpoints()
                    // closeSession takes the same lock again, which is allowed because it is
                    // reentrant.
                    expired && backgrounded -> closeSession(session)
                    else -> { /* session still active */
                    }
                }
            }
        }
    }

    private fun checkSessionStateKeepOpen() {
        lock.withLock {
            sessionStore.load()?.let { session ->
                val expired = sessionClock.isSessionExpired()
                val backgrounded = lifecycleService.isInBackground()
                // Keep-open policy: foreground and expired → renew; background and not expired →
                // refresh the checkpoints so the session stays alive; background and expired →
                // close; foreground and not expired → nothing.
                when {
                    expired && !backgrounded -> {
                        logReset(expired)
                        renewSession()
                    }
                    !expired && backgrounded -> syncCheckpoints()
                    expired && backgrounded -> closeSession(session)
                    else -> { /* session still active */
                    }
                }
            }
        }
    }

    /**
     * The keep-open path passes no session, so only the expiry message can be logged there. With
     * neither reason present, nothing is logged.
     */
    private fun logReset(expired: Boolean, session: Session? = null) {
        val message = if (session?.createdInBackground == true) {
            "Session reset because it was created in background"
        } else if (expired) {
            "Session reset because it expired"
        } else {
            return
        }

        FasterLogger.logInfo(message)
    }

    fun refreshSession(session: Session) {
        lock.withLock {
            // Passing a session equal to the stored one does nothing; no timestamps are touched
            // and no event is sent.
            if (session != sessionStore.load()) {
                val newSession = session.copy(
                    updatedAt = sessionClock.now(),
                    ntpUpdatedAt = sessionClock.ntpNow()
                )
                // A snapshot is queued only if the stored session has already been sent to the
                // backend; the local save happens either way.
                if (sessionStore.load()?.remotelyPersisted == true) {
                    sendSessionSnapshot(newSession)
                }
                sessionStore.save(newSession)
                sessionUpdatedEvents.notifyAction(newSession, ChannelAction.SESSION_UPDATED)
            }
        }
    }

    fun transformSession(
        transform: ((Session) -> Session)? = null
    ): Session? = lock.withLock {
        val existingSession = getStoredSession()
        // Expiry is checked before any renewal, so an expired session is closed and replaced
        // before the transform runs.
        val expired = sessionClock.isSessionExpired()
        // The transform is applied to the renewed session. Without a transform it returns the
        // renewed session as it is.
        val updated = if (expired) renewSession() else existingSession
        // The transformed session is returned but not saved by this method.
        updated?.let { transform?.invoke(it) ?: it }
    }

    /**
     * Closes the stored session, if any, and returns the newly created one.
     */
    fun renewSession() = lock.withLock {
        sessionStore.load()?.let { closeSession(it) }
        createSession()
    }

    internal fun getStoredSession(): Session? = sessionStore.load()

    private fun newSession(): Session = Session(
        id = UUID.randomUUID(),
        geoPoint = null,
        createdInBackground = lifecycleService.isInBackground(),
        startedAt = sessionClock.now(),
        ntpStartedAt = sessionClock.ntpNow()
    )

    private fun sendRequest(request: FasterRequest) {
        queue.add(request)
    }

    private fun sendCloseRequest(
        sessionId: UUID,
        checkpoints: Pair<SessionCheckpoint.Device, SessionCheckpoint.Ntp?>
    ) {
        // The device checkpoint becomes the close timestamp; a null NTP checkpoint leaves
        // ntpTimestamp null.
        val (timestamp, ntpTimestamp) = checkpoints
        sendRequest(
            FasterRequest(
                method = Endpoints.closeMethod,
                path = "v3/session/{id}/close".replace("{id}", sessionId.toString()),
                priority = CachePriority.NORMAL,
                body = CloseRequest(
                    sessionId = sessionId,
                    timestamp = timestamp.date,
                    ntpTimestamp = ntpTimestamp?.date
                ).toMap()
            )
        )
    }

    private fun sendSessionSnapshot(newSession: Session) {
        sendRequest(
            FasterRequest(
                method = Endpoints.snapshotMethod,
                path = "v3/session/{id}".replace("{id}", newSession.id.toString()),
                priority = CachePriority.NORMAL,
                body = SessionSnapshotRequest(
                    sessionId = newSession.id,
                    userId = newSession.userId,
                    geoPoint = newSession.geoPoint,
                    sessionProperties = newSession.properties,
                    timestamp = newSession.updatedAt ?: sessionClock.now(),
                    ntpTimestamp = newSession.ntpUpdatedAt
                ).toMap()
            )
        )
    }
}
