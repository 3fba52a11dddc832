/*
 * Creates the DisplayController at process start and starts its server. The companion exposes it
 * statically, but only after onCreate has assigned instance.
 */
package com.evdalio.lcd

import android.app.Application

class LcdApp : Application() {
    lateinit var controller: DisplayController
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        controller = DisplayController(this)
        controller.start()
    }

    companion object {
        lateinit var instance: LcdApp
            private set
        fun controller(): DisplayController = instance.controller
    }
}
