/*
 * Application startup: installs multidex during context attachment, then loads a native library
 * once created.
 */
package com.yk.qmzpxf

import android.content.Context

import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication

class MyApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
        // Throws UnsatisfiedLinkError, aborting startup, if the library is absent.
        System.loadLibrary("msaoaidsec")
    }
    override fun attachBaseContext(base: Context) {
        MultiDex.install(this)
        super.attachBaseContext(base)
    }
}
