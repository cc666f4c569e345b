/*
 * Robolectric tests of GlucoseWidgetSyncManager: its fetch from a local server, what it stores in
 * the shared preferences and mirrors to the widget and notifications, and when it leaves stored
 * data alone. They also cover how it reads a timestamp given in seconds and how lockscreen
 * notifications are built for one child or for many. Each sync runs on a background thread and
 * ends by scheduling an alarm, which awaitSync waits for.
 */
package com.torrelix.companion

import android.app.NotificationManager
import android.graphics.Color
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {

    /** The one notification posted, under the per-child tag of [childId]. */
    private fun postedFor(childId: String) = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.single()
        .also { assertTrue(it.tag, it.tag.endsWith("_persistent_status_$childId")) }.notification

    /**
     * Same format as the stored timeAgo, in the default locale.
     */
    private fun hhmm(ms: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))

    @Test
    fun alarmSyncFetchesStoresRedrawsNotifiesAndSchedulesTheNext() = SyncStub("token-1").use { stub ->
        val card = placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget)
        // Placing the card already ran a sync with no token, which scheduled the alarm fired
        // below.
        prefs.edit().putString("widget_auth_token", "token-1").putString("widget_base_url", stub.baseUrl).commit()

        val due = alarms.peekNextScheduledAlarm()!!
        // Sending the alarm's PendingIntent starts the sync, and idling the main looper lets its
        // delivery run.
        awaitSync { due.operation!!.send(); idleMain() }

        val children = JSONArray(prefs.getString("multiChildrenJson", null))
        assertEquals(2, children.length())
        val first = children.getJSONObject(0)
        // The values come from SyncStub's default data file; the first child is also copied to the
        // single-child keys.
        assertEquals(listOf("c-101", "Deniz", "142", "↑", "+11", "83", "82"),
            listOf("childId", "childName", "glucose", "trend", "delta", "tir", "battery").map { first.getString(it) })
        // timeAgo holds the clock time of the reading, not a duration.
        assertEquals(hhmm(first.getLong("lastSyncTs")), first.getString("timeAgo"))
        assertEquals(listOf("Ece", "64", "↓", "-14"),
            listOf("childName", "glucose", "trend", "delta").map { children.getJSONObject(1).getString(it) })
        assertEquals(listOf("Deniz", "142", "↑", "+11"), listOf("childName", "glucose", "trend", "delta").map { prefs.getString(it, null) })

        assertEquals("Deniz", widgetView(card).text(R.id.widget_child_name))
        assertEquals("142", widgetView(card).text(R.id.widget_glucose_value))
        val family = notifications.getNotification(GlucoseWidgetSyncManager.FAMILY_NOTIF_TAG, 0)!!
        assertEquals("Deniz 142↑  ·  Ece 64↓", family.title())

        val inMs = alarms.peekNextScheduledAlarm()!!.triggerAtMs - System.currentTimeMillis()
        // The next sync is due about three minutes out; the range allows for time spent in the
        // test.
        assertTrue("next sync in $inMs ms", inMs in 170_000L..180_000L)
    }

    @Test
    fun syncLeavesStoredDataWithoutTokenOrOnRefusalAndMarksAnOldReading() {
        storeChildren(child("c1", "ayla", "120"))
        val stored = prefs.getString("multiChildrenJson", null)

        // With no token, nothing is fetched and the stored list stays as it was.
        awaitSync { GlucoseWidgetSyncManager.performSync(app) }
        assertEquals(stored, prefs.getString("multiChildrenJson", null))

        // The server refuses a wrong token, which also leaves the list as it was and posts no
        // notification.
        SyncStub("right-token").use { stub ->
            prefs.edit().putString("widget_auth_token", "wrong-token").putString("widget_base_url", stub.baseUrl).commit()
            awaitSync { GlucoseWidgetSyncManager.performSync(app) }
        }
        assertEquals(stored, prefs.getString("multiChildrenJson", null))
        assertEquals(0, notifications.size())

        // mert's latest reading is 150 from 20 minutes ago, after 148 five minutes before it; the
        // title ends " (eski)" and takes the grey #94a3b8.
        SyncStub("right-token", stubData(Triple("c9", "mert", listOf(20 to 150, 25 to 148)))).use { stub ->
            prefs.edit().putString("widget_auth_token", "right-token").putString("widget_base_url", stub.baseUrl).commit()
            awaitSync { GlucoseWidgetSyncManager.performSync(app) }
        }
        val old = postedFor("c9")
        assertTrue(old.title(), old.title().startsWith("Mert 150 mg/dL → · ") && old.title().endsWith(" (eski)"))
        assertEquals(Color.parseColor("#94a3b8"), old.color)
    }

    @Test
    fun aServerTimestampInSecondsGivesTheTimeOfThatReading() {
        // A reading from 600 s ago, sent as seconds since the epoch; the stored timeAgo must match
        // its time in milliseconds.
        val seconds = System.currentTimeMillis() / 1000 - 600
        val body = """[{"id":"c1","childName":"deniz","lastGlucose":"120","lastSyncTimestamp":$seconds}]""".toByteArray()
        // A JDK HttpServer on a free loopback port answers every path under /api/tenants with this
        // body, whatever the token.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/tenants") { it.sendResponseHeaders(200, body.size.toLong()); it.responseBody.use { out -> out.write(body) } }
            start()
        }
        prefs.edit().putString("widget_auth_token", "t").putString("widget_base_url", "http://127.0.0.1:${server.address.port}").commit()
        try { awaitSync { GlucoseWidgetSyncManager.performSync(app) } } finally { server.stop(0) }
        assertEquals(hhmm(seconds * 1000), JSONArray(prefs.getString("multiChildrenJson", null)).getJSONObject(0).getString("timeAgo"))
    }

    @Test
    fun lockscreenShowsOneChildAloneAndAFamilyHeadedByTheMostUrgent() {
        val one = child("c1", "deniz", "120", delta = "+3")
        GlucoseWidgetSyncManager.updateLockscreenNotifications(app, JSONArray(listOf(one)))
        val single = postedFor("c1")
        // A single child gets a per-child notification: capitalised name, glucose with unit, trend
        // and reading time, with a body that leads with the in-range status and the delta.
        assertEquals("Deniz 120 mg/dL → · ${hhmm(one.getLong("lastSyncTs"))}", single.title())
        assertTrue(single.body(), single.body().startsWith("🎯 Hedefte · Δ +3 mg/dL · "))

        val high = child("c2", "ece", "300", trend = "↑")
        val low = child("c3", "mert", "65", trend = "↓")
        // Three children collapse into one family notification. Its body is headed by mert's 65,
        // not ece's 300, and it takes the amber #f59e0b.
        GlucoseWidgetSyncManager.updateLockscreenNotifications(app, JSONArray(listOf(one, high, low)))
        assertEquals(1, notifications.size())
        val family = notifications.getNotification(GlucoseWidgetSyncManager.FAMILY_NOTIF_TAG, 0)!!
        assertEquals("🟡 Düşük · Mert · ${hhmm(low.getLong("lastSyncTs"))}", family.body())
        assertEquals(Color.parseColor("#f59e0b"), family.color)

        GlucoseWidgetSyncManager.updateLockscreenNotifications(app, JSONArray(listOf(one)))
        // Back to one child, the family notification is cancelled.
        assertNull(notifications.getNotification(GlucoseWidgetSyncManager.FAMILY_NOTIF_TAG, 0))

        androidx.core.app.NotificationManagerCompat.from(app).cancelAll()
        // With the preference off, nothing is posted even for two children.
        prefs.edit().putBoolean("lockscreen_notifications_enabled", false).commit()
        GlucoseWidgetSyncManager.updateLockscreenNotifications(app, JSONArray(listOf(one, low)))
        assertEquals(0, notifications.size())
    }
}
