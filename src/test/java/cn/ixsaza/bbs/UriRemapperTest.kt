package cn.ixsaza.bbs

import android.webkit.WebView
import com.nordnetab.chcp.main.HotCodePushPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.concurrent.thread

// The bundled assets that these tests read are src/test/assets/www/{b,c}.js and www/bbs.forum.example/{c,d}.js.
@RunWith(RobolectricTestRunner::class)
class UriRemapperTest {
    private lateinit var activity: MainActivity
    private lateinit var www: File

    @Before
    fun startApp() {
        welcomed()
        activity = start()
        val chcp = appView(activity)!!.pluginManager.getPlugin("HotCodePush") as HotCodePushPlugin
        // Taken from the plug-in's own file structure, so put writes where the client reads.
        www = File(chcp.fileStructure.wwwFolder)
    }

    private fun put(path: String, text: String) = File(www, path).run { parentFile!!.mkdirs(); writeText(text) }

    /** The web view client's answer, asked off the UI thread as the WebView asks it; null: loaded online. */
    private fun fetch(path: String): String? {
        val view = appView(activity)!!.view as WebView
        var answer: String? = null
        // Asks on a worker thread; answer is read only after join, so the write is visible.
        thread {
            val response = shadowOf(view).webViewClient.shouldInterceptRequest(view, "https://bbs.forum.example$path")
            answer = response?.data?.use { String(it.readBytes()) }
        }.join()
        return answer
    }

    @Test
    fun lookupOrderIsHotWwwThenHostThenAssetsThenAssetsHost() {
        put("a.js", "hot")
        put("bbs.forum.example/a.js", "hot host")
        put("bbs.forum.example/b.js", "hot host")
        assertEquals("hot", fetch("/a.js"))
        assertEquals("hot host", fetch("/b.js"))
        // c.js exists in both asset folders, and the plain one wins; b.js above shows that a hot
        // host file beats a plain asset.
        assertEquals("asset", fetch("/c.js"))
        assertEquals("asset host", fetch("/d.js"))
    }

    @Test
    fun noLocalAnswerWhenMissingOrClimbingOutOfWww() {
        File(www.parentFile, "secret.js").writeText("secret")
        assertNull(fetch("/none.js"))
        // The path climbs to www's parent, where secret.js exists, yet gets no local answer.
        assertNull(fetch("/../secret.js"))
    }

    @Test
    fun answerIsCachedAcrossQueryStrings() {
        put("bbs.forum.example/e.js", "host")
        assertEquals("host", fetch("/e.js?v=1"))
        put("e.js", "www")
        // www/e.js would now rank first, but the earlier answer is kept: the query string does not
        // count toward the cache key.
        assertEquals("host", fetch("/e.js?v=2"))
        assertNull(fetch("/late.js?v=1"))
        put("late.js", "late")
        // A miss is cached too, so a file added later is still not served.
        assertNull(fetch("/late.js?v=2"))
    }
}
