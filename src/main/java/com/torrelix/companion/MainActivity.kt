package com.torrelix.companion

import com.facebook.react.ReactActivity

/**
 * The app's React Native activity, which the widgets and notifications open.
 */
class MainActivity : ReactActivity() {

    override fun getMainComponentName(): String = "TorrelixCompanion"
}
