/*
 * Counts started activities to tell when the whole app comes to the front or goes to the
 * background. It mirrors that state into AppDataManager.appIsBackground and the optional listener.
 * It also records the class name of each resumed activity as the current screen.
 */
package com.bridenia.tanzania.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.bridenia.tanzania.model.datamanager.AppDataManager

/**
 * Tracks whether the app is in front or in the background, and the name of the screen in front.
 */
class AppFrontBackHelper {

    interface OnAppStatusListener {
        fun onFront()
        fun onBack()
    }

    /**
     * This counts activities that are started but not yet stopped. Going from 0 to 1 means front,
     * and from 1 to 0 means back. On a switch between screens, Android starts the new one before
     * stopping the old one, so the count stays above zero and neither event fires.
     */
    private var startedCount = 0

    fun register(application: Application, listener: OnAppStatusListener?) {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                // The post-increment compares the old count, so only the first started activity
                // counts as coming to the front.
                if (startedCount++ == 0) {
                    AppDataManager.instance.appIsBackground = false
                    listener?.onFront()
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // This stores the fully qualified class name, not the simple name.
                AppDataManager.instance.currentActivityName = activity.javaClass.name
            }

            override fun onActivityStopped(activity: Activity) {
                if (--startedCount == 0) {
                    AppDataManager.instance.appIsBackground = true
                    listener?.onBack()
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
