// STAND-IN for androidx.lifecycle:lifecycle-process (an AAR that Maven cannot put on this build's
// classpath): the process lifecycle follows the activities started and stopped in the process.
package androidx.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ProcessLifecycleOwner private constructor(private val application: Application) : LifecycleOwner {
    private val registry = LifecycleRegistry.createUnsafe(this)
    private var started = 0

    override val lifecycle: Lifecycle
        get() = registry

    init {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Stops at once when the last activity stops; the library waits a short delay
                // before pausing and stopping.
                if (--started == 0) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    companion object {
        private var instance: ProcessLifecycleOwner? = null

        /**
         * One owner per application object: a host that makes a new application (as Robolectric
         * does for each test) gets a new process lifecycle.
         */
        @JvmStatic
        @Synchronized
        fun get(): LifecycleOwner {
            val application = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null) as Application
            return instance?.takeIf { it.application === application }
                ?: ProcessLifecycleOwner(application).also { instance = it }
        }
    }
}
