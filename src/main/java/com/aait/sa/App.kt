/*
 * Stores the running Application in instance during onCreate, so code without a Context can reach
 * it.
 */
package com.aait.sa

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
    }
}
