/*
 * Application subclass that keeps the application context in a static field and registers with the
 * process lifecycle, so isAppInForeground follows the process's start and stop events.
 * getAppContext returns null until onCreate has run.
 */
package it.norrezo.android.appengine.library.common

import android.app.Application
import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

class App : Application(), DefaultLifecycleObserver {

    companion object {
        private var context: Context? = null

        fun getAppContext(): Context? {
            return context
        }

        var isAppInForeground = false
    }

    override fun onStart(owner: LifecycleOwner) {
        isAppInForeground = true
    }

    override fun onStop(owner: LifecycleOwner) {
        isAppInForeground = false
    }

    override fun onCreate() {
        super<Application>.onCreate()
        context = applicationContext
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }
}
