/*
 * Checks how the activity picks its web view engine from the device ABI and WebView version. When
 * the system engine is picked, it loads at once. On armeabi with no WebView package, it asks for
 * file permissions if they are missing and shows a download dialog for a compatible kernel. The
 * install outcome is stored in the "init" preferences, so later starts skip the download.
 */
package cn.ixsaza.bbs

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.Intent
import org.apache.cordova.engine.SystemWebViewEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WebViewChoiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun welcome() {
        welcomed()
    }

    @Test
    fun systemWebViewForNewWebViewAndNonArmAbis() {
        val system = SystemWebViewEngine::class.java.canonicalName
        // Covers armeabi with WebView 77.0.3865.92, plus three other ABIs with no WebView package;
        // every case gets the system engine.
        for ((abi, webview) in listOf("armeabi" to "77.0.3865.92", "x86" to null, "x86_64" to null, "arm64-v8a" to null)) {
            // Clears dialogs from the previous pass, so each ABI is judged on its own.
            ShadowAlertDialog.reset()
            device(abi, webview)
            val activity = start()
            assertNull(abi, latestDialog())
            // The "webview" preference holds the chosen engine's class name.
            assertEquals(abi, system, appView(activity)!!.preferences.getString("webview", null))
            assertEquals(abi, LAUNCH_URL, loadedUrl(activity))
        }
    }

    @Test
    fun failedInstallOffersForumAndUpgradeTopicThenLaterStartsLoadAtOnce() {
        device("armeabi", null)
        // Permissions granted up front let start go straight to the download dialog without a
        // prompt.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val activity = start()
        val progress = latestDialog()!!
        assertEquals("正在下载兼容内核", title(progress))

        // QbSdk reports the install from its own thread.
        thread { tbsListener().onInstallFinish(-1) }.join()
        idle()
        assertFalse(progress.isShowing)
        // A failure still sets ignoreX5Init, which makes the start further down load at once.
        assertTrue(initPrefs(app).getBoolean("ignoreX5Init", false))
        assertFalse(initPrefs(app).getBoolean("isX5Available", false))
        val failed = latestDialog()
        // The neutral button opens topic 35 with ACTION_VIEW.
        click(failed, AlertDialog.BUTTON_NEUTRAL)
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, upgrade.action)
        assertEquals("https://bbs.forum.example/topic/35", upgrade.dataString)
        // The click dismissed the dialog, so it is shown again before its positive button, which
        // opens the launch URL externally.
        failed!!.show()
        click(failed, AlertDialog.BUTTON_POSITIVE)
        assertEquals(LAUNCH_URL, shadowOf(activity).nextStartedActivity.dataString)

        ShadowAlertDialog.reset()
        val later = start()
        assertNull(latestDialog())
        assertEquals(LAUNCH_URL, loadedUrl(later))
    }

    @Test
    fun filePermissionPromptOnlyWhenMissingAndDenialStillLoads() {
        device("armeabi", null)
        val denied = start()
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        // Denying the permission request shows another "提示" dialog, yet the launch URL still
        // loads.
        answer(denied, false)
        idle()
        assertEquals("提示", title(latestDialog()))
        assertEquals(LAUNCH_URL, loadedUrl(denied))

        // With both permissions present, the prompt is skipped and the download dialog comes
        // first.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        ShadowAlertDialog.reset()
        start()
        assertEquals("正在下载兼容内核", title(latestDialog()))
    }
}
