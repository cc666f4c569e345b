/*
 * Robolectric tests of the car screen. Each test opens the car service's session on a test car
 * context, which pushes one GlukoCarScreen, and then reads that screen's list template while it
 * changes the shared preferences, the screen's lifecycle state or the app's debuggable flag.
 * Redraws are counted from the templates that the test app manager collects.
 */
package com.torrelix.companion

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.text.Spanned
import androidx.car.app.HostInfo
import androidx.car.app.model.CarColor
import androidx.car.app.model.ForegroundCarColorSpan
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarTest {

    /**
     * Both are lazy so that each test's Robolectric application exists before they are built; the
     * service goes through its create step as a started service would.
     */
    private val carContext by lazy { TestCarContext.createCarContext(app) }
    private val service by lazy { Robolectric.buildService(GlukoCarAppService::class.java).create().get() }

    /** The car host opens the service's session, which pushes its screen. */
    private fun openSession(): SessionController =
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.CREATED)

    /**
     * single() also checks that opening the session pushed exactly one screen.
     */
    private fun screen() = carContext.getCarService(TestScreenManager::class.java).screensPushed.single() as GlukoCarScreen

    /**
     * Each call asks the screen for a new template, so preference changes made after the session
     * opened show up here.
     */
    private fun list() = (screen().onGetTemplate() as ListTemplate).singleList!!

    /** How often the car host has drawn the screen after an invalidate. */
    private fun drawn() = carContext.getCarService(TestAppManager::class.java).templatesReturned.size

    private fun Row.line() = texts.single().toCharSequence() as Spanned

    /**
     * The state colour is the span over the first character of the row's text line.
     */
    private fun Row.stateColor(): CarColor = line().getSpans(0, 1, ForegroundCarColorSpan::class.java).single().color

    @Test
    fun carListShowsEachChildWithItsStateAndAge() {
        // Ece reads 64 mg/dL, falling, 2 minutes old. Deniz reads 150 mg/dL but is 20 minutes old,
        // so that row reports stale data in the default colour instead of a glucose state.
        storeChildren(child("c1", "Ece", "64", minutesAgo = 2, trend = "↓", delta = "-5"), child("c2", "Deniz", "150", minutesAgo = 20))
        openSession()
        val rows = list().items.map { it as Row }

        assertEquals("Ece  64 ↓  -5", rows[0].title.toString())
        assertEquals("🚨 Düşük · mg/dL · 2 dk önce", rows[0].line().toString())
        assertEquals(CarColor.RED, rows[0].stateColor())
        assertEquals("Deniz  150 →  +2", rows[1].title.toString())
        assertEquals("⚠️ Veri eski · mg/dL · 20 dk önce", rows[1].line().toString())
        assertEquals(CarColor.DEFAULT, rows[1].stateColor())

        // Eight stored children give at most six rows.
        storeChildren(*Array(8) { child("c$it", "Kişi$it", "120") })
        assertEquals(6, list().items.size)

        // With no children and no token, the list has no rows and asks the user to sign in on the
        // phone; with a token but still no children, it says it is waiting for data.
        prefs.edit().remove("multiChildrenJson").commit()
        val signIn = list().noItemsMessage.toString()
        assertTrue(signIn, signIn.startsWith("Telefonda ") && signIn.endsWith("giriş yapın"))
        prefs.edit().putString("widget_auth_token", "t").commit()
        assertEquals("Veri bekleniyor…", list().noItemsMessage.toString())
    }

    @Test
    fun startedScreenSyncsRefreshesEvery30sSyncsEvery60sAndStopsWhenStopped() {
        openSession()
        val host = carContext.lifecycleOwner.registry
        val main = shadowOf(Looper.getMainLooper())

        // STARTED begins the periodic work, and awaitSync shows by the alarm it schedules that a
        // sync ran at once.
        awaitSync { host.currentState = Lifecycle.State.STARTED }
        val started = drawn()
        clearAlarms()
        // After 30 s the screen is redrawn once, but no alarm appears, so that tick only refreshed
        // the screen.
        main.idleFor(Duration.ofSeconds(30))
        assertEquals(started + 1, drawn())
        assertNull(alarms.peekNextScheduledAlarm())

        // At 60 s both happen: a sync, caught again by its alarm, and a second redraw.
        awaitSync { main.idleFor(Duration.ofSeconds(30)) }
        assertEquals(started + 2, drawn())

        // Back in CREATED (stopped), two more minutes bring no redraw and no sync.
        host.currentState = Lifecycle.State.CREATED
        clearAlarms()
        main.idleFor(Duration.ofSeconds(120))
        assertEquals(started + 2, drawn())
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun debuggableBuildsAllowEveryHostOthersOnlyTheSampleAllowlist() {
        val other = HostInfo("com.example.some.host", 4242)
        // With FLAG_DEBUGGABLE set, even an unknown package passes as a host.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertTrue(service.createHostValidator().isValidHost(other))

        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val validator = service.createHostValidator()
        // Each sample entry is a comma-separated pair; the part after the first comma, trimmed, is
        // what the validator keys its allowed hosts by.
        val sample = app.resources.getStringArray(androidx.car.app.R.array.hosts_allowlist_sample)
            .map { it.substringAfter(",").trim() }.toSet()
        assertEquals(sample, validator.allowedHosts.keys)
        assertFalse(validator.isValidHost(other))
    }
}
