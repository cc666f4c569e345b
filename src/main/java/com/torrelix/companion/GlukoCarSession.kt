package com.torrelix.companion

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session

/**
 * The car host's session: it opens on the list of followed children.
 */
class GlukoCarSession : Session() {

    override fun onCreateScreen(intent: Intent): Screen = GlukoCarScreen(carContext)
}
