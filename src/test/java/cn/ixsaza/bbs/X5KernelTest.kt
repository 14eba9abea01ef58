package cn.ixsaza.bbs

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// QbSdk reports its view init only for the first initX5Environment in a JVM: this class holds the one test that
// waits for it (surefire forks a JVM per class).
@RunWith(RobolectricTestRunner::class)
class X5KernelTest {

    @Test
    fun oldArmWebViewDownloadsCompatibleKernelWithProgressThenLoads() {
        val app = RuntimeEnvironment.getApplication()
        welcomed()
        device("armeabi", "76.0.3809.132")
        val activity = start()
        assertEquals("提示", title(latestDialog()))
        click(latestDialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(
            listOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        answer(activity, true)
        val progress = latestDialog()!!
        assertEquals("正在下载兼容内核", title(progress))
        assertNull(loadedUrl(activity))
        // QbSdk calls back from its own thread about a second after initX5Environment.
        assertEquals(LAUNCH_URL, await(10_000) { loadedUrl(activity) })

        tbsListener().onDownloadProgress(42)
        assertEquals(42, progress.findViewById<ProgressBar>(R.id.progressBar).progress)
        assertEquals("42%", progress.findViewById<TextView>(R.id.textView9).text.toString())

        tbsListener().onInstallFinish(200)
        idle()
        assertFalse(progress.isShowing)
        assertTrue(initPrefs(app).getBoolean("isX5Available", false))
        assertTrue(initPrefs(app).getBoolean("ignoreX5Init", false))
    }
}
