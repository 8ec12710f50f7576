package com.drasanex.matter_sdk.matter.commissioning.session

import com.drasanex.matter_sdk.matter.MatterSDKLogI
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive

/**
 * Session manager for commissioning operations.
 * Handles lifecycle of commissioning sessions with preemption support.
 */
internal object CommissioningSessionManager {
    private const val TAG = "SessionManager"

    @Volatile
    private var currentSession: Session? = null

    /**
     * Commissioning session with unique ID, managing job and scope lifecycle.
     */
    data class Session(
        val id: Long,
        val job: Job,
        val scope: CoroutineScope
    )

    /**
     * Create a new commissioning session whose supervisor job is a child of the job in [parentCtx].
     */
    fun createNewSession(parentCtx: CoroutineContext): Session {
        val job = SupervisorJob(parentCtx[Job])
        /**
         * Adding the session job replaces any Job in parentCtx, so coroutines launched in this
         * scope are its children and cancel with it.
         */
        val scope = CoroutineScope(parentCtx + job)
        val sid = System.nanoTime()
        val session = Session(id = sid, job = job, scope = scope)
        /**
         * Replaces the stored session without cancelling the previous one.
         */
        currentSession = session
        MatterSDKLogI(TAG, "New session created: sid=$sid")
        return session
    }

    /**
     * Get the current session, if any.
     */
    fun getCurrentSession(): Session? = currentSession

    /**
     * Check if the given session ID is still active.
     */
    fun isActiveSession(sessionId: Long): Boolean {
        val s = currentSession ?: return false
        // A matching id is not enough: a cancelled or completed job makes the session inactive
        // while it is still stored.
        return s.id == sessionId && s.scope.isActive && s.job.isActive
    }

    /**
     * Clear the current session reference.
     */
    fun clearCurrentSession() {
        val sid = currentSession?.id
        currentSession = null
        MatterSDKLogI(TAG, "Session cleared: sid=$sid")
    }

    /**
     * Preempt current session and join its job to ensure cleanup.
     * Returns the preempted session, or null if none was active.
     */
    suspend fun preemptCurrentSession(): Session? {
        val oldSession = currentSession ?: return null
        MatterSDKLogI(TAG, "Preempting session sid=${oldSession.id}")
        oldSession.job.cancel(CancellationException("Preempted by new commissioning request"))
        // Joining waits until the old job and its children finish cancelling, so work started
        // afterwards does not overlap the old cleanup.
        oldSession.job.join()
        MatterSDKLogI(TAG, "Old session sid=${oldSession.id} preempted and joined")
        return oldSession
    }
}
