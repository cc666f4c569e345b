package com.torrelix.companion

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Context get() = RuntimeEnvironment.getApplication()

val prefs: SharedPreferences get() = app.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)

val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

/** One child as the sync stores it in multiChildrenJson. */
fun child(id: String, name: String, glucose: String, minutesAgo: Long = 1, trend: String = "→",
          delta: String = "+2", tir: String = "", battery: String = ""): JSONObject = JSONObject()
    .put("childId", id).put("childName", name).put("glucose", glucose).put("trend", trend)
    .put("delta", delta).put("timeAgo", "12:00").put("tir", tir).put("battery", battery)
    .put("lastSyncTs", System.currentTimeMillis() - minutesAgo * 60_000L)

fun storeChildren(vararg children: JSONObject) {
    prefs.edit().putString("multiChildrenJson", JSONArray(children.toList()).toString()).commit()
}

/**
 * Runs [action], which starts a sync on its background thread, and waits for that sync to end:
 * its last step schedules the next alarm, so the alarms are cleared first and watched for.
 */
fun awaitSync(action: () -> Unit) {
    while (alarms.getNextScheduledAlarm() != null) Unit
    action()
    val deadline = System.currentTimeMillis() + 15_000
    while (alarms.peekNextScheduledAlarm() == null) {
        check(System.currentTimeMillis() < deadline) { "the sync did not finish" }
        Thread.sleep(20)
    }
    idleMain()
}

/** Places a widget as a launcher does and returns its id; the card's and dual's onUpdate start a sync. */
fun placeWidget(provider: Class<out AppWidgetProvider>, layout: Int): Int {
    val launcher = shadowOf(AppWidgetManager.getInstance(app))
    if (provider == GlucoseDialWidgetProvider::class.java) return launcher.createWidget(provider, layout)
    var id = 0
    awaitSync { id = launcher.createWidget(provider, layout) }
    return id
}

fun widgetView(id: Int): View = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)

fun View.view(viewId: Int): View = findViewById<View>(viewId)!!

fun View.text(viewId: Int): String = (view(viewId) as TextView).text.toString()

fun View.color(viewId: Int): Int = (view(viewId) as TextView).currentTextColor

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
