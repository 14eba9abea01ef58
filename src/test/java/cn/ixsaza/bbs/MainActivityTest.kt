/*
 * Checks the first start: a welcome dialog appears and nothing loads until it is confirmed, which
 * stores isInit in the "init" preferences and loads the launch URL. A second start skips the
 * dialog. It also checks the notification channel groups and the group of each channel.
 */
package cn.ixsaza.bbs

import android.app.AlertDialog
import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstStartWelcomesThenLoadsLaunchUrlAndSecondStartLoadsAtOnce() {
        val first = start()
        val welcome = latestDialog()!!
        assertEquals("提示", title(welcome))
        assertEquals("欢迎来到异世界红茶馆！", shadowOf(welcome).message)
        assertFalse(initPrefs(first).getBoolean("isInit", false))
        assertNull(loadedUrl(first))

        click(welcome, AlertDialog.BUTTON_POSITIVE)
        assertTrue(initPrefs(first).getBoolean("isInit", false))
        assertEquals(LAUNCH_URL, loadedUrl(first))

        // Clears recorded dialogs, so latestDialog reports only what the second start shows.
        ShadowAlertDialog.reset()
        val second = start()
        assertNull(latestDialog())
        assertEquals(LAUNCH_URL, loadedUrl(second))

        val manager = second.getSystemService(NotificationManager::class.java)
        assertEquals(setOf("NORMAL", "CHAT"), manager.notificationChannelGroups.map { it.id }.toSet())
        // Maps each channel id to its group id: NEW_MESSAGE and NEW_GROUP_MESSAGE go to CHAT, the
        // rest to NORMAL.
        val groups = manager.notificationChannels.associate { it.id to it.group }
        assertEquals(
            mapOf(
                "TOPIC" to "NORMAL", "FOLLOW" to "NORMAL", "NOTIFICATION" to "NORMAL",
                "DEFAULT" to "NORMAL", "NEW_MESSAGE" to "CHAT", "NEW_GROUP_MESSAGE" to "CHAT"
            ), groups
        )
    }
}
