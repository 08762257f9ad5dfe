/*
 * Keeps the application object in a static instance and tracks the most recently created activity
 * through lifecycle callbacks registered at startup.
 */
package ru.syneren.eshop

import android.app.Activity
import android.app.Application
import android.os.Bundle

class App : Application() {
    /** The newest of the app's activities, for what shows over the current screen. */
    var currentActivity: Activity? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any other app code runs, since reading the lateinit instance before this
        // throws.
        instance = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                currentActivity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                // The identity check keeps a newer activity's reference when an older activity is
                // destroyed after it.
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
