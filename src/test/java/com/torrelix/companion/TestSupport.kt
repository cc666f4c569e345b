package com.torrelix.companion

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.facebook.react.bridge.BridgeReactContext
import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val app: Context get() = RuntimeEnvironment.getApplication()

val prefs: SharedPreferences get() = app.getSharedPreferences("torrelix_widget_prefs", Context.MODE_PRIVATE)

val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

/** The module created as React Native creates it: through the package, on the bridge's context. */
fun widgetModule() = GlucoseWidgetPackage().createNativeModules(BridgeReactContext(app)).single() as GlucoseWidgetModule

val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

fun Notification.title(): String = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

fun Notification.body(): String = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

/** The sync server's stand-in from stubs/, on a free loopback port, answering [token]. */
class SyncStub(token: String, data: String = "stubs/children.json") : Closeable {
    private val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder("python3", "stubs/sync_server.py", "$port", token, data)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val baseUrl = "http://127.0.0.1:$port"

    init {
        process.inputStream.bufferedReader().readLine() // "sync stand-in on …" once it listens
    }

    override fun close() = process.destroy()
}

/** A data file for the stand-in: (id, name, [minutes ago to mg/dL]). */
fun stubData(vararg children: Triple<String, String, List<Pair<Int, Int>>>): String {
    val file = File.createTempFile("children", ".json").apply { deleteOnExit() }
    file.writeText(JSONObject().put("children", JSONArray(children.map { (id, name, readings) ->
        JSONObject().put("id", id).put("name", name).put("phoneBattery", 50)
            .put("readings", JSONArray(readings.map { JSONArray(listOf(it.first, it.second)) }))
    })).toString())
    return file.path
}

/** One child as the sync stores it in multiChildrenJson. */
fun child(id: String, name: String, glucose: String, minutesAgo: Long = 1, trend: String = "→",
          delta: String = "+2", tir: String = "", battery: String = ""): JSONObject = JSONObject()
    .put("childId", id).put("childName", name).put("glucose", glucose).put("trend", trend)
    .put("delta", delta).put("timeAgo", "12:00").put("tir", tir).put("battery", battery)
    .put("lastSyncTs", System.currentTimeMillis() - minutesAgo * 60_000L)

fun storeChildren(vararg children: JSONObject) {
    prefs.edit().putString("multiChildrenJson", JSONArray(children.toList()).toString()).commit()
}

fun clearAlarms() = alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }

private fun syncRunning() = Thread.getAllStackTraces().values
    .any { frames -> frames.any { it.className.startsWith(GlucoseWidgetSyncManager::class.java.name) } }

/**
 * Runs [action], which starts a sync on its background thread, and waits for that sync to end:
 * it schedules the next alarm, so the alarms are cleared first and watched for, then its thread.
 */
fun awaitSync(action: () -> Unit) {
    clearAlarms()
    action()
    val deadline = System.currentTimeMillis() + 15_000
    while (alarms.peekNextScheduledAlarm() == null || syncRunning()) {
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
