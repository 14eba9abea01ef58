/*
 * Checks that the status bar turns transparent only on the launch URL: the config reads that URL
 * from the app context, the no-argument check is true, and a topic page or another host is not.
 */
package cn.ixsaza.bbs

import org.apache.cordova.statusbar.StatusBarTransparentConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusBarTransparentConfigTest {

    @Test
    fun transparentForForumHomeOnly() {
        val activity = start()
        val config = StatusBarTransparentConfig(activity.applicationContext)
        assertEquals(LAUNCH_URL, config.launchUrl)
        assertTrue(config.shouldTransparentStatusBar())
        assertTrue(config.shouldTransparentStatusBar(LAUNCH_URL))
        assertFalse(config.shouldTransparentStatusBar("https://bbs.forum.example/topic/35"))
        assertFalse(config.shouldTransparentStatusBar("https://other.example/"))
    }
}
