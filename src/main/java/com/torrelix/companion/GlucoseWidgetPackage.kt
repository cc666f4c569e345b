/*
 * Plugs this project's native module into React Native: MainApplication lists this package, and
 * React Native calls createNativeModules to get the module.
 */
package com.torrelix.companion

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registers GlucoseWidgetModule with React Native; it has no view managers.
 */
class GlucoseWidgetPackage : ReactPackage {

    /**
     * Each call builds a fresh module on the context it is given.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(GlucoseWidgetModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
