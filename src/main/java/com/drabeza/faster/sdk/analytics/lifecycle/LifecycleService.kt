/*
 * Tracks whether the app process is in the foreground or background through the process-wide
 * lifecycle. Construction launches coroutines that seed the state from the current lifecycle state
 * and register this service as an observer. After that, the ON_CREATE, ON_START and ON_STOP
 * callbacks overwrite the state. The companion hands out one shared instance.
 */
package com.drabeza.faster.sdk.analytics.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.sdk.ScopeManager
import appstate.AppImportance
import app.logging.FasterLogger
import common.DispatcherProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

class LifecycleService(
  private val scope: CoroutineScope = ScopeManager.init().scope,
  private val dispatcherProvider: DispatcherProvider
) : LifecycleObserver {
  /**
   * Stays null until the seeding coroutine runs, so isInBackground and isInForeground both return
   * false in that window.
   */
  private val state: AtomicReference<AppImportance> = AtomicReference()

  init {
    initializeState()
    addObserver(this)
    FasterLogger.logDebug("Service loaded: Lifecycle")
  }

  fun addObserver(observer: LifecycleObserver) {
    // The observer is registered on the main dispatcher, since the process lifecycle takes
    // observers on the main thread; exceptions are logged and swallowed.
    scope.launch(dispatcherProvider.main()) {
      try {
        ProcessLifecycleOwner.get().lifecycle.addObserver(observer)
      } catch (ex: Exception) {
        FasterLogger.logError("Error while adding lifecycle observer", ex)
      }
    }
  }

  fun initializeState() = scope.launch(dispatcherProvider.main()) {
    // CREATED and earlier map to background, while STARTED and RESUMED both map to foreground.
    val importance = when (ProcessLifecycleOwner.get().lifecycle.currentState) {
      Lifecycle.State.DESTROYED, Lifecycle.State.INITIALIZED, Lifecycle.State.CREATED ->
        AppImportance.BACKGROUND
      Lifecycle.State.STARTED, Lifecycle.State.RESUMED ->
        AppImportance.FOREGROUND
    }
    state.set(importance)
  }

  fun isInBackground(): Boolean {
    return state.get() === AppImportance.BACKGROUND
  }

  fun isInForeground(): Boolean {
    return state.get() === AppImportance.FOREGROUND
  }

  fun removeObserver(observer: LifecycleObserver) {
    scope.launch(dispatcherProvider.main()) {
      try {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(observer)
      } catch (ex: Exception) {
        FasterLogger.logError("Error while removing lifecycle observer", ex)
      }
    }
  }

  /**
   * Creation alone counts as background until ON_START switches the state to foreground.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
  fun onCreate() {
    state.set(AppImportance.BACKGROUND)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  fun onEnterBackground() {
    state.set(AppImportance.BACKGROUND)
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  fun onEnterForeground() {
    state.set(AppImportance.FOREGROUND)
  }

  companion object {
    private var instance: LifecycleService? = null

    /**
     * @suppress
     */
    fun getOrCreate(dispatcherProvider: DispatcherProvider): LifecycleService {
      // The first call builds the instance, and later calls return it and ignore their
      // dispatcherProvider argument.
      if (instance == null) {
        instance = LifecycleService(dispatcherProvider = dispatcherProvider)
      }
      return instance!!
    }
  }
}
