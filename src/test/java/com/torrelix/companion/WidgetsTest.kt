/*
 * Robolectric tests that place each of the card, dial and dual home-screen widgets, fill shared
 * preferences with readings and check the text, colours, visibility and click actions of the drawn
 * views. Card and dual read a stored list of children, while the dial reads flat preference keys
 * such as "glucose" and "childName". Each test stores data, places a widget, then inspects it
 * through widgetView. Redraws caused by clicks or broadcasts are wrapped in awaitSync before
 * anything is asserted.
 */
package com.torrelix.companion

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {

    /**
     * Clicks the view so its launch intent fires, then takes the next started activity from the
     * shadow application and checks that its component is MainActivity. nextStartedActivity
     * removes that entry, so each call checks a separate launch.
     */
    private fun assertOpensMainActivity(view: View) {
        view.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity?.component?.className)
    }

    @Test
    fun cardShowsTheStoredChildColouredByRangeAndOpensTheApp() {
        // The raw values are messy on purpose: a lowercase full name, a unit suffix, a seconds
        // field and a percent sign, all of which the card must tidy up.
        storeChildren(child("c1", "deniz kaya", "62 mg/dL", trend = "FortyFiveDown", delta = "Δ -4", tir = "78%", battery = "85")
            .put("forecast", "145").put("timeAgo", "09:41:07"))
        val view = widgetView(placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget))

        // Only the first word of the name is kept and capitalised: "deniz kaya" becomes "Deniz".
        assertEquals("Deniz", view.text(R.id.widget_child_name))
        // "62 mg/dL" is shown as "62", so the unit is stripped before display.
        assertEquals("62", view.text(R.id.widget_glucose_value))
        assertEquals("↘", view.text(R.id.widget_trend_arrow))
        assertEquals("Δ -4", view.text(R.id.widget_delta))
        // "09:41:07" loses its seconds and shows as "09:41".
        assertEquals("09:41", view.text(R.id.widget_time_ago))
        // TIR "78%" is shown as "%78", and 62 falls in the 55–69 band, so the low label follows.
        assertEquals("🎯 %78 TIR • Düşük Glukoz (<70)", view.text(R.id.widget_status_text))
        assertEquals("🔋 %85", view.text(R.id.widget_battery))
        assertEquals("🔮 ~145", view.text(R.id.widget_forecast))
        // 62 is in the 55–69 band, so the value takes the amber colour also listed in
        // rangeBandsColourAndLabelCardAndDial.
        assertEquals(Color.parseColor("#f59e0b"), view.color(R.id.widget_glucose_value))
        // With a single child there is nothing to switch to, so the badge is hidden.
        assertEquals(View.GONE, view.view(R.id.widget_switch_badge).visibility)
        assertOpensMainActivity(view.view(R.id.widget_hero_section))
    }

    @Test
    fun switchBadgeMovesTheCardToTheNextChild() {
        // Two stored children make the switch badge visible.
        storeChildren(child("c1", "deniz", "120"), child("c2", "ece", "190"))
        val id = placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget)
        val badge = widgetView(id).view(R.id.widget_switch_badge)
        assertEquals(View.VISIBLE, badge.visibility)

        // The badge view was fetched before the redraw and is still clicked after it. The chosen
        // child is saved per widget under "widget_child_<id>".
        awaitSync { badge.performClick(); idleMain() }
        assertEquals("c2", prefs.getString("widget_child_$id", null))
        assertEquals("Ece", widgetView(id).text(R.id.widget_child_name))
        assertEquals("190", widgetView(id).text(R.id.widget_glucose_value))

        // The second click wraps from the last child back to the first, so the order is c1, c2,
        // c1.
        awaitSync { badge.performClick(); idleMain() }
        assertEquals("Deniz", widgetView(id).text(R.id.widget_child_name))
    }

    @Test
    fun dialShowsTheFlatValuesAndOpensTheApp() {
        // The dial reads flat keys rather than the children list, so its data is written straight
        // to prefs.
        prefs.edit().putString("childName", "mert t").putString("glucose", "250 mg/dL").putString("trend", "DoubleUp")
            .putString("delta", "Δ +12").putString("timeAgo", "14:05:33").putString("battery", "55").commit()
        val view = widgetView(placeWidget(GlucoseDialWidgetProvider::class.java, R.layout.torrelix_dial_widget))

        assertEquals("Mert", view.text(R.id.dial_child_name))
        assertEquals("250", view.text(R.id.dial_glucose_value))
        assertEquals("⇈", view.text(R.id.dial_trend_arrow))
        // Delta, time without seconds and battery are joined with " • " into one subtext line.
        assertEquals("Δ +12 • 14:05 • 🔋 %55", view.text(R.id.dial_subtext))
        assertEquals("📈 Kritik Yüksek", view.text(R.id.dial_status_label))
        // 250 is above 240, so it falls in the critical-high band and is drawn red.
        assertEquals(Color.parseColor("#ef4444"), view.color(R.id.dial_glucose_value))
        assertOpensMainActivity(view.view(R.id.widget_dial_root))
    }

    @Test
    fun dualShowsTwoChildrenWarnsOfAStaleOneAndSyncsOnATapOfTheTime() {
        // Emre's reading is 20 minutes old, which is expected to mark that child stale, while Ayla
        // is current.
        storeChildren(child("c1", "ayla", "120", delta = "+3", tir = "80"), child("c2", "emre", "64", minutesAgo = 20, delta = "-5"))
        val view = widgetView(placeWidget(GlucoseDualWidgetProvider::class.java, R.layout.torrelix_dual_widget))

        assertEquals("Ayla", view.text(R.id.dual_child1_name))
        assertEquals("120", view.text(R.id.dual_child1_glucose))
        assertEquals("+3", view.text(R.id.dual_child1_delta))
        assertEquals("🎯 %80 TIR • Hedefte", view.text(R.id.dual_child1_status))
        assertEquals("Emre", view.text(R.id.dual_child2_name))
        assertEquals("64", view.text(R.id.dual_child2_glucose))
        // A stale child shows a no-signal status with the age in minutes and no TIR text. Its
        // arrow and delta are cleared.
        assertEquals("⚠️ Sinyal yok · 20 dk önce", view.text(R.id.dual_child2_status))
        assertEquals("", view.text(R.id.dual_child2_arrow))
        assertEquals("", view.text(R.id.dual_child2_delta))
        // A stale reading is drawn grey instead of the amber its value 64 would give, and its
        // forecast is hidden.
        assertEquals(Color.parseColor("#94a3b8"), view.color(R.id.dual_child2_glucose))
        assertEquals(View.GONE, view.view(R.id.dual_child2_forecast).visibility)

        awaitSync { view.view(R.id.dual_child1_time).performClick(); idleMain() }
        // The most recent broadcast must be the sync action, so tapping the time asks for a fresh
        // sync instead of opening the app.
        assertEquals(GlucoseWidgetSyncManager.ACTION_SYNC_WIDGET, shadowOf(app as android.app.Application).broadcastIntents.last().action)
    }

    @Test
    fun withNoReadingStoredTheWidgetsShowNoneAndNoBand() {
        // No children and no flat keys are stored, so card and dial are drawn from empty data.
        val card = widgetView(placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget))
        val dial = widgetView(placeWidget(GlucoseDialWidgetProvider::class.java, R.layout.torrelix_dial_widget))
        // With no data, each widget shows "--", the waiting label and empty name and delta, and no
        // range colour is applied.
        assertEquals(listOf("", "--", "Veri bekleniyor", ""), listOf(R.id.widget_child_name, R.id.widget_glucose_value,
            R.id.widget_status_text, R.id.widget_delta).map { card.text(it) })
        assertEquals(View.GONE, card.view(R.id.widget_forecast).visibility)
        assertEquals(listOf("", "--", "Veri bekleniyor", ""), listOf(R.id.dial_child_name, R.id.dial_glucose_value,
            R.id.dial_status_label, R.id.dial_subtext).map { dial.text(it) })

        // "--" as a stored glucose counts as no reading, even though the child has a name.
        storeChildren(child("c1", "ayla", "--"))
        val dual = widgetView(placeWidget(GlucoseDualWidgetProvider::class.java, R.layout.torrelix_dual_widget))
        // The unused second slot of the dual widget shows the same "--" and waiting placeholder as
        // a child with no value.
        assertEquals(listOf("Ayla", "--", "Veri bekleniyor", "", "--", "Veri bekleniyor"), listOf(R.id.dual_child1_name,
            R.id.dual_child1_glucose, R.id.dual_child1_status, R.id.dual_child2_name, R.id.dual_child2_glucose,
            R.id.dual_child2_status).map { dual.text(it) })
        assertEquals(View.GONE, dual.view(R.id.dual_child1_forecast).visibility)
        assertEquals(Color.parseColor("#94a3b8"), dual.color(R.id.dual_child1_glucose))
    }

    @Test
    fun updateBroadcastRedrawsEveryPlacedWidget() {
        storeChildren(child("c1", "ayla", "120"), child("c2", "emre", "150"))
        val card = placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget)
        val dial = placeWidget(GlucoseDialWidgetProvider::class.java, R.layout.torrelix_dial_widget)
        val dual = placeWidget(GlucoseDualWidgetProvider::class.java, R.layout.torrelix_dual_widget)

        // Both the children list and the flat keys are changed, so card, dial and dual each see a
        // new value.
        storeChildren(child("c1", "ayla", "88"), child("c2", "emre", "201"))
        prefs.edit().putString("childName", "ayla").putString("glucose", "88").commit()
        awaitSync {
            // The update action is sent only to the card provider, yet the asserts below show that
            // the dial and dual widgets are redrawn too.
            app.sendBroadcast(Intent(app, GlucoseAppWidgetProvider::class.java).setAction(GlucoseAppWidgetProvider.ACTION_UPDATE_GLUCOSE))
            idleMain()
        }
        assertEquals("88", widgetView(card).text(R.id.widget_glucose_value))
        assertEquals("88", widgetView(dial).text(R.id.dial_glucose_value))
        assertEquals("201", widgetView(dual).text(R.id.dual_child2_glucose))
    }

    @Test
    fun rangeBandsColourAndLabelCardAndDial() {
        val card = placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget)
        val dial = placeWidget(GlucoseDialWidgetProvider::class.java, R.layout.torrelix_dial_widget)
        // Each band is tested on both sides of its edges: 54/55, 69/70, 180/181 and 240/241. Each
        // triple holds the colour, the card label and the shorter dial label.
        val bands = listOf(
            54 to Triple("#ef4444", "🚨 Kritik Düşük (<55)", "🚨 Kritik Düşük"),
            55 to Triple("#f59e0b", "🟡 Düşük Glukoz (<70)", "🟡 Düşük"),
            69 to Triple("#f59e0b", "🟡 Düşük Glukoz (<70)", "🟡 Düşük"),
            70 to Triple("#10b981", "🎯 Hedefte", "🎯 Hedefte"),
            180 to Triple("#10b981", "🎯 Hedefte", "🎯 Hedefte"),
            181 to Triple("#f97316", "🟠 Yüksek Glukoz (>180)", "🟠 Yüksek"),
            240 to Triple("#f97316", "🟠 Yüksek Glukoz (>180)", "🟠 Yüksek"),
            241 to Triple("#ef4444", "📈 Kritik Yüksek (>240)", "📈 Kritik Yüksek"))
        for ((value, expected) in bands) {
            // No children are stored in this test, so the card follows the flat "glucose" key like
            // the dial, and no TIR prefix appears.
            prefs.edit().putString("glucose", value.toString()).commit()
            // This is called directly with no awaitSync, so the asserts rely on the redraw having
            // finished by the time it returns.
            GlucoseAppWidgetProvider.updateAllWidgets(app)
            val (color, cardLabel, dialLabel) = expected
            assertEquals("$value", cardLabel, widgetView(card).text(R.id.widget_status_text))
            assertEquals("$value", Color.parseColor(color), widgetView(card).color(R.id.widget_glucose_value))
            assertEquals("$value", dialLabel, widgetView(dial).text(R.id.dial_status_label))
            assertEquals("$value", Color.parseColor(color), widgetView(dial).color(R.id.dial_glucose_value))
        }
    }
}
