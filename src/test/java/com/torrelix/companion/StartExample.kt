/*
 * Drives the whole app once under Robolectric and prints its output instead of asserting. It
 * places the widgets, saves auth, runs one alarm-driven sync and opens the car session, then
 * prints each widget's text views, each active notification and the car list.
 */
package com.torrelix.companion

import android.app.Notification
import android.content.Intent
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.PromiseImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: the hosts' part and no more, around the app's own classes. The launcher
 * places the three widgets, React Native's bridge calls saveWidgetAuth with the stand-in's address
 * and token (-Dsync.url, -Dsync.token), the sync's alarm fires once, and the car host opens the
 * session. Then it prints what each shows. Not run by the plain test command.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        // The card and dual placements each wait for the sync that their onUpdate starts; the
        // dial's placement does not.
        val card = placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget)
        val dial = placeWidget(GlucoseDialWidgetProvider::class.java, R.layout.torrelix_dial_widget)
        val dual = placeWidget(GlucoseDualWidgetProvider::class.java, R.layout.torrelix_dual_widget)

        val module = widgetModule()
        val promise = PromiseImpl(Callback { println("saveWidgetAuth resolved ${it[0]}") }, Callback { println("saveWidgetAuth rejected") })
        // Each property defaults to an empty string when unset.
        awaitSync { module.saveWidgetAuth(System.getProperty("sync.token", ""), System.getProperty("sync.url", ""), promise) }
        // The sync just awaited leaves the next alarm scheduled; sending its PendingIntent runs
        // that sync now, and idling the main looper delivers it.
        val alarm = alarms.peekNextScheduledAlarm()!!
        awaitSync { alarm.operation!!.send(); idleMain() }

        val carContext = TestCarContext.createCarContext(app)
        val service = Robolectric.buildService(GlukoCarAppService::class.java).create().get()
        // CREATED is enough for the session to push its screen, which single() then takes.
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        val screen = carContext.getCarService(TestScreenManager::class.java).screensPushed.single()

        widgetView(card).run {
            println("\nCard widget:  ${text(R.id.widget_child_name)}  ${text(R.id.widget_glucose_value)} ${text(R.id.widget_trend_arrow)} " +
                "${text(R.id.widget_delta)}  ${text(R.id.widget_time_ago)}  ${text(R.id.widget_battery)}")
            println("              ${text(R.id.widget_status_text)}  ${text(R.id.widget_forecast)}")
        }
        widgetView(dial).run {
            println("Dial widget:  ${text(R.id.dial_child_name)}  ${text(R.id.dial_glucose_value)} ${text(R.id.dial_trend_arrow)}  " +
                "${text(R.id.dial_subtext)}  ${text(R.id.dial_status_label)}")
        }
        widgetView(dual).run {
            for (n in listOf("1", "2")) {
                // The dual widget's ids share a naming pattern, so each one is looked up by
                // resource name for slots 1 and 2.
                fun part(name: String) = text(app.resources.getIdentifier("dual_child${n}_$name", "id", app.packageName))
                println("Dual widget $n: ${part("name")}  ${part("glucose")} ${part("arrow")} ${part("delta")}  ${part("time")}  ${part("status")}")
            }
        }
        println("\nLockscreen notifications:")
        for (n in notifications.allNotifications) {
            println("  ${n.title()}  |  ${n.body()}")
            // Only notifications that carry text lines print them; for the others the array is
            // null.
            n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.forEach { println("    $it") }
        }
        println("\nCar screen:")
        val list = (screen.onGetTemplate() as ListTemplate).singleList!!
        list.items.forEach { val row = it as Row; println("  ${row.title}  |  ${row.texts.joinToString()}") }
        // Printed when the template has a message, such as the sign-in or waiting text shown when
        // there are no children.
        list.noItemsMessage?.let { println("  $it") }
    }
}
