package com.torrelix.companion

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.shell.MainReactPackage

/**
 * Hands React Native its packages, this project's GlucoseWidgetPackage among them. SoLoader is
 * not initialised here: React Native's instance manager does that when it first starts.
 */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getUseDeveloperSupport(): Boolean = false

        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), GlucoseWidgetPackage())
    }
}
