/*
 * Holds one definition module, one settings store and a config loader built lazily. At creation it
 * passes the module to SwitchTask kind 12 and the settings to SwitchTask kind 26, in that order.
 */
package com.dtunnel

import android.app.Application
import unnamed.ConfigBundleLoader
import unnamed.ConfigParser
import unnamed.DefinitionModule
import unnamed.SettingsStore
import unnamed.SwitchTask

class DtApplication : Application() {
    val module = DefinitionModule()
    val settings = SettingsStore()
    /**
     * Built on first access, so nothing parses configs until something reads configLoader.
     */
    val configLoader by lazy { ConfigBundleLoader(this, ConfigParser()) }

    override fun onCreate() {
        super.onCreate()
        SwitchTask(12, this).invoke(module)
        SwitchTask(26, this).invoke(settings)
    }
}
