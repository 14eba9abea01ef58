package cn.ixsaza.bbs

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

const val LAUNCH_URL = "https://bbs.forum.example/"

fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun appView(activity: MainActivity): CordovaWebView? =
    CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }
        .get(activity) as CordovaWebView?

fun loadedUrl(activity: MainActivity): String? =
    appView(activity)?.let { shadowOf(it.view as WebView).lastLoadedUrl }

fun initPrefs(activity: Context) = activity.getSharedPreferences("init", Context.MODE_PRIVATE)

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartWelcomesThenLoadsLaunchUrlAndSecondStartLoadsAtOnce() {
        val first = start()
        val welcome = ShadowAlertDialog.getLatestAlertDialog()
        val shadow = shadowOf(welcome)
        assertEquals("提示", shadow.title)
        assertEquals("欢迎来到异世界红茶馆！", shadow.message)
        assertFalse(initPrefs(first).getBoolean("isInit", false))
        assertNull(loadedUrl(first))

        welcome.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(initPrefs(first).getBoolean("isInit", false))
        assertEquals(LAUNCH_URL, loadedUrl(first))

        ShadowAlertDialog.reset()
        val second = start()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(LAUNCH_URL, loadedUrl(second))

        val manager = second.getSystemService(NotificationManager::class.java)
        assertEquals(setOf("NORMAL", "CHAT"), manager.notificationChannelGroups.map { it.id }.toSet())
        val groups = manager.notificationChannels.associate { it.id to it.group }
        assertEquals(
            mapOf(
                "TOPIC" to "NORMAL", "FOLLOW" to "NORMAL", "NOTIFICATION" to "NORMAL",
                "DEFAULT" to "NORMAL", "NEW_MESSAGE" to "CHAT", "NEW_GROUP_MESSAGE" to "CHAT"
            ), groups
        )
    }
}
