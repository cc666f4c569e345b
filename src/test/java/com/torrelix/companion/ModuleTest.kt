/*
 * Robolectric tests of the React Native side: the application's package list, MainActivity's
 * theme, and GlucoseWidgetModule's bridge methods. Each method is called with a Promise as the
 * bridge would call it, then checked by what it resolves and what it leaves in the shared
 * preferences, widgets, alarms, notifications, media players or started activities. Syncs started
 * by the module run on a background thread, so those calls are wrapped in awaitSync, and server
 * data comes from SyncStub's local process. Robolectric shadows play the launcher, the media
 * player, the build and the package manager.
 */
package com.torrelix.companion

import android.app.Application
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioAttributes
import android.os.Bundle
import android.provider.Settings
import android.view.ContextThemeWrapper
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ModuleTest {

    /**
     * Built lazily, through GlucoseWidgetPackage as React Native builds it, once per test.
     */
    private val module by lazy { widgetModule() }

    /** Calls a module method with a Promise, as the bridge does, and gives what it resolved. */
    private fun call(method: GlucoseWidgetModule.(Promise) -> Unit): Any? {
        var resolved: Any? = null
        // The resolve callback keeps the first argument, and a rejection throws, so any rejected
        // call fails the test; a call that never resolves returns null.
        module.method(PromiseImpl(Callback { resolved = it[0] }, Callback { throw AssertionError("rejected") }))
        return resolved
    }

    /**
     * Pops the next activity the app started, so each read sees a newer start or null.
     */
    private val startedActivity: Intent? get() = shadowOf(app as Application).nextStartedActivity

    @Test
    fun mainApplicationHandsReactNativeThisModulesPackage() {
        val host = (app as MainApplication).reactNativeHost
        // getPackages is protected in ReactNativeHost, so it is reached by reflection.
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }.invoke(host) as List<*>
        val ours = packages.filterIsInstance<GlucoseWidgetPackage>().single()
        assertEquals("GlucoseWidgetModule", ours.createNativeModules(BridgeReactContext(app)).single().name)
        assertFalse(host.useDeveloperSupport)
    }

    @Test
    fun mainActivityGetsTheAppCompatThemeThatReactActivityChecks() {
        // The theme comes from MainActivity's manifest entry. It must define AppCompat's
        // windowActionBar and set it to false; the default of true makes an unset value fail.
        val theme = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), 0).themeResource
        val attrs = ContextThemeWrapper(app, theme).obtainStyledAttributes(androidx.appcompat.R.styleable.AppCompatTheme)
        assertTrue(attrs.hasValue(androidx.appcompat.R.styleable.AppCompatTheme_windowActionBar))
        assertFalse(attrs.getBoolean(androidx.appcompat.R.styleable.AppCompatTheme_windowActionBar, true))
        attrs.recycle()
    }

    @Test
    fun updateWidgetDataStoresRedrawsAndSchedulesTheSync() {
        val card = placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget)
        clearAlarms()

        // The test shows "1430" stored as "143", the null tir and forecast stored as empty
        // strings, and the lower-case name drawn capitalised as "Ela".
        assertEquals(true, call { updateWidgetData("ela", "1430", "↗", "Δ +5", "3 dk", "#10b981", "Hedefte", null, "90", null, it) })
        assertEquals(listOf("ela", "143", "", "90", ""), listOf("childName", "glucose", "tir", "battery", "forecast").map { prefs.getString(it, null) })
        assertEquals("Ela", widgetView(card).text(R.id.widget_child_name))
        assertEquals("143", widgetView(card).text(R.id.widget_glucose_value))
        // The call also schedules the next sync alarm; clearAlarms above makes sure this alarm is
        // the call's.
        assertNotNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun updateMultiChildrenWidgetDataStoresRedrawsAndPostsTheFamilyNotification() {
        val card = placeWidget(GlucoseAppWidgetProvider::class.java, R.layout.torrelix_card_widget)
        // Two children in the form the sync stores them; the card shows the first.
        val json = JSONArray(listOf(child("c1", "deniz", "131"), child("c2", "ece", "70"))).toString()

        assertEquals(true, call { updateMultiChildrenWidgetData(json, it) })
        assertEquals(json, prefs.getString("multiChildrenJson", null))
        assertEquals("131", widgetView(card).text(R.id.widget_glucose_value))
        // The family notification's title joins each child's capitalised name, glucose and trend
        // with " · ".
        assertEquals("Deniz 131→  ·  Ece 70→", notifications.getNotification(GlucoseWidgetSyncManager.FAMILY_NOTIF_TAG, 0)!!.title())

        // Text that is not JSON still resolves true.
        assertEquals(true, call { updateMultiChildrenWidgetData("not json", it) })
    }

    @Test
    fun saveWidgetAuthStoresTheTokenAndSyncs() = SyncStub("token-9").use { stub ->
        awaitSync { assertEquals(true, call { saveWidgetAuth("token-9", stub.baseUrl, it) }) }
        assertEquals("Deniz", JSONArray(prefs.getString("multiChildrenJson", null)).getJSONObject(0).getString("childName"))

        // An empty base URL keeps the stored URL while the token is replaced.
        awaitSync { call { saveWidgetAuth("token-10", "", it) } }
        assertEquals("token-10", prefs.getString("widget_auth_token", null))
        assertEquals(stub.baseUrl, prefs.getString("widget_base_url", null))
    }

    /** The launcher's side of a pin request: it notes which widget it was asked to pin. */
    @Implements(AppWidgetManager::class)
    class PinningLauncher : ShadowAppWidgetManager() {
        /**
         * Records the provider's class name, then lets Robolectric's shadow give the answer.
         */
        @Implementation
        public override fun requestPinAppWidget(provider: ComponentName, extras: Bundle?, callback: PendingIntent?): Boolean {
            asked.add(provider.className)
            return super.requestPinAppWidget(provider, extras, callback)
        }

        /**
         * Kept in a companion object, so the list outlives the shadow instance and can be read
         * after the calls.
         */
        companion object { val asked = mutableListOf<String>() }
    }

    @Test
    @Config(shadows = [PinningLauncher::class])
    fun pinRequestsAskTheLauncherForTheNamedWidget() {
        // Pinning is unsupported until the shadow is told otherwise.
        assertEquals(false, call { isPinWidgetSupported(it) })
        shadowOf(AppWidgetManager.getInstance(app)).setRequestPinAppWidgetSupported(true)
        assertEquals(true, call { isPinWidgetSupported(it) })
        // Each type name must resolve true; "dual", "dial" and "kart" reach the dual, dial and
        // card providers, in that order.
        for (type in listOf("dual", "dial", "kart")) assertEquals(type, true, call { requestPinWidget(type, it) })
        assertEquals(listOf(GlucoseDualWidgetProvider::class.java.name, GlucoseDialWidgetProvider::class.java.name,
            GlucoseAppWidgetProvider::class.java.name), PinningLauncher.asked)
    }

    @Test
    fun lockscreenNotificationsArePostedUnderTheChildsIdAndDismissed() {
        // The id kid-7 is expected under: the hash's remainder by 10000, made positive, plus
        // 880000, so it lies in 880000..889999.
        val id = kotlin.math.abs("kid-7".hashCode() % 10000) + 880000
        // The title shows the name lower-cased and "1430 mg/dL" as 143; "not a colour" falls back
        // to #10b981.
        call { updateLockscreenNotification("kid-7", "Deniz Kaya", "1430 mg/dL", "↑", "5 dk", "Yüksek", "not a colour", it) }
        val posted = notifications.getNotification(id)!!
        assertEquals("deniz kaya 143 mg/dL ↑ • 5 dk", posted.title())
        assertEquals(Color.parseColor("#10b981"), posted.color)
        // An empty child id posts under the module's fixed NOTIFICATION_ID instead.
        call { updateLockscreenNotification("", "ece", "90", "→", "1 dk", "Hedefte", "#f59e0b", it) }
        assertNotNull(notifications.getNotification(GlucoseWidgetModule.NOTIFICATION_ID))

        assertEquals(true, call { dismissLockscreenNotification("kid-7", it) })
        assertNull(notifications.getNotification(id))

        call { updateLockscreenNotification("kid-8", "mert", "150", "→", "1 dk", "Hedefte", "#10b981", it) }
        storeChildren(child("c1", "deniz", "120"))
        GlucoseWidgetSyncManager.updateLockscreenNotifications(app, JSONArray(prefs.getString("multiChildrenJson", null)))
        // Three notifications remain: kid-8's, the one under NOTIFICATION_ID, and the one the
        // sync's update posted for c1. Dismissing all clears the sync's notification too.
        assertEquals(3, notifications.size())
        assertEquals(true, call { dismissAllLockscreenNotifications(it) })
        assertEquals(0, notifications.size())
    }

    @Test
    fun turningLockscreenNotificationsOffCancelsThemAndTheSyncPostsNone() {
        val children = JSONArray(listOf(child("c1", "deniz", "120")))
        storeChildren(child("c1", "deniz", "120"))
        GlucoseWidgetSyncManager.updateLockscreenNotifications(app, children)
        call { updateLockscreenNotification("kid-7", "mert", "150", "→", "1 dk", "Hedefte", "#10b981", it) }
        call { updateLockscreenNotification("", "ece", "90", "→", "1 dk", "Hedefte", "#10b981", it) }
        // One notification from the sync for c1, one per-child notification from the module, and
        // one under NOTIFICATION_ID.
        assertEquals(3, notifications.size())

        // Turning the notifications off stores false and cancels every posted notification; a
        // later sync update then posts none.
        assertEquals(true, call { setLockscreenNotificationEnabled(false, it) })
        assertFalse(prefs.getBoolean("lockscreen_notifications_enabled", true))
        assertEquals(0, notifications.size())
        GlucoseWidgetSyncManager.updateLockscreenNotifications(app, children)
        assertEquals(0, notifications.size())
    }

    @Test
    fun emergencyAlarmPlaysTheNamedRawSoundAndStops() {
        // A device knows the sound file; Robolectric's player is told it, by its place in the apk.
        DataSource.setFileDescriptorTransform { _, offset -> "apk@$offset" }
        // Each media gets a 400 ms duration and no preparation delay, so the shadow player can be
        // prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(400, 0) }
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects each player's shadow as it is created, in order.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        // The data source that a raw resource yields through the transform above, for comparison
        // with a player's.
        fun rawAt(raw: Int) = DataSource.toDataSource("apk@${app.resources.openRawResourceFd(raw).startOffset}")

        // true selects alarm audio usage, and a known name selects its own raw file.
        assertEquals(true, call { playEmergencyAlarm("high_alert", true, it) })
        val alarm = players.single()
        assertEquals(rawAt(R.raw.high_alert), alarm.dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, alarm.state)
        assertEquals(AudioAttributes.USAGE_ALARM, alarm.audioAttributes.usage)

        // An unknown name falls back to urgent_low, and false gives notification usage; the new
        // call ends the first player.
        assertEquals(true, call { playEmergencyAlarm("no such sound", false, it) })
        val fallback = players.last()
        assertEquals(ShadowMediaPlayer.State.END, alarm.state)
        assertEquals(rawAt(R.raw.urgent_low), fallback.dataSource)
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, fallback.audioAttributes.usage)

        assertEquals(true, call { stopEmergencyAlarm(it) })
        assertEquals(ShadowMediaPlayer.State.END, fallback.state)
    }

    @Test
    fun xiaomiDevicesAreKnownByTheirMaker() {
        // The check goes by Build.MANUFACTURER, which ShadowBuild sets; each of these three makers
        // must answer true.
        for (maker in listOf("Xiaomi", "Redmi", "POCO")) {
            ShadowBuild.setManufacturer(maker)
            assertEquals(maker, true, call { isXiaomiDevice(it) })
        }
        ShadowBuild.setManufacturer("Google")
        assertEquals(false, call { isXiaomiDevice(it) })
    }

    @Test
    fun settingsScreensOpenWhereTheyResolveElseTheAppDetails() {
        // As on a device, starting a screen that nothing provides throws; the Settings app gives the details.
        shadowOf(app as Application).checkActivities(true)
        val pm = shadowOf(app.packageManager)
        // Registers an activity for the component, with an intent filter in the default category
        // for the action and scheme when given, so an intent can resolve to it.
        fun provide(component: ComponentName, action: String? = null, scheme: String? = null) {
            pm.addActivityIfNotPresent(component)
            if (action != null) pm.addIntentFilterForActivity(component, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT); if (scheme != null) addDataScheme(scheme) })
        }
        provide(ComponentName("com.android.settings", "Details"), Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package")
        // With only the app-details screen available, every opener falls back to it with a
        // package: URI. openXiaomiPermissions reports this by resolving "APP_DETAILS", and the
        // others by resolving true.
        for ((open, resolved) in listOf(GlucoseWidgetModule::openXiaomiPermissions to "APP_DETAILS",
                GlucoseWidgetModule::openAutostartSettings to true, GlucoseWidgetModule::openBatterySaverSettings to true,
                GlucoseWidgetModule::openNotificationSettings to true)) {
            assertEquals(resolved, call(open))
            val intent = startedActivity!!
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
            assertEquals("package:com.torrelix.companion", intent.dataString)
        }

        val editor = ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity")
        val autostart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // Now each dedicated screen exists, so each opener starts its own: the MIUI editor and
        // autostart components, battery optimisation with the package URI, and notification
        // settings with the package as an extra.
        provide(editor, "miui.intent.action.APP_PERM_EDITOR")
        provide(autostart)
        provide(ComponentName("com.android.settings", "Battery"), Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, "package")
        provide(ComponentName("com.android.settings", "Notifications"), Settings.ACTION_APP_NOTIFICATION_SETTINGS)

        assertEquals("MIUI_PERM_EDITOR", call { openXiaomiPermissions(it) })
        assertEquals(editor, startedActivity!!.component)
        assertEquals(true, call { openAutostartSettings(it) })
        assertEquals(autostart, startedActivity!!.component)
        assertEquals(true, call { openBatterySaverSettings(it) })
        assertEquals("package:com.torrelix.companion", startedActivity!!.dataString)
        assertEquals(true, call { openNotificationSettings(it) })
        assertEquals("com.torrelix.companion", startedActivity!!.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }
}
