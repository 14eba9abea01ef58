/*
 * Tests the picture-saving Cordova plug-in inside a started MainActivity. exec passes an action
 * and string arguments to the plug-in held by Cordova's plug-in manager, Answer records what it
 * sends back, and saved reads every image row back from MediaStore with its bytes. The tests cover
 * saving from Base64 and from a URL, rejected paths and arguments, the gallery name preference,
 * and the permission and file path taken at SDK 29.
 */
package cn.ixsaza.bbs

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.ContentUris
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore.Images.Media
import android.util.Base64
import com.sun.net.httpserver.HttpServer
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class IsekaiSavePictureTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Includes 0 and -1, so the byte-exact comparisons also check that these values survive
     * encoding, saving and reading back.
     */
    private val picture = byteArrayOf(1, 2, 3, 4, 5, 0, -1)
    /**
     * Set in startApp; Answer reads it in its constructor, so every Answer must be created after
     * that.
     */
    private lateinit var activity: MainActivity

    /** What the plug-in answers, as Cordova would pass it on to the page. */
    private inner class Answer : CallbackContext("cb", appView(activity)) {
        var result: PluginResult? = null
        /**
         * Keeps the result here instead of passing it to a page; a later result overwrites an
         * earlier one.
         */
        override fun sendPluginResult(pluginResult: PluginResult) {
            result = pluginResult
        }

        /**
         * Polls for up to 5000 ms while idling the main looper, for results posted from another
         * thread; it returns this even on timeout, in which case ok is false.
         */
        fun await(): Answer = apply { await(5_000) { result } }

        val ok get() = result?.status == PluginResult.Status.OK.ordinal
        val error get() = result?.takeIf { !ok }?.strMessage
    }

    private data class Saved(val name: String, val type: String, val path: String, val bytes: ByteArray)

    /**
     * Indices 0 to 3 follow the projection order. RELATIVE_PATH comes back with a trailing slash,
     * which is trimmed, so the path compares as "Pictures/Isekai".
     */
    private fun saved(): List<Saved> =
        app.contentResolver.query(
            Media.EXTERNAL_CONTENT_URI,
            arrayOf(Media._ID, Media.DISPLAY_NAME, Media.MIME_TYPE, Media.RELATIVE_PATH), null, null, null
        )!!.use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map {
                val uri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, it.getLong(0))
                val bytes = app.contentResolver.openInputStream(uri)!!.use { s -> s.readBytes() }
                Saved(it.getString(1), it.getString(2), it.getString(3).trimEnd('/'), bytes)
            }.toList()
        }

    /** The plug-in as Cordova's plug-in manager holds it in the running app. */
    private fun plugin() = appView(activity)!!.pluginManager.getPlugin("IsekaiSavePicture") as IsekaiSavePicture

    private fun exec(action: String, vararg args: String): Answer {
        val answer = Answer()
        // Asserts that execute accepted the action; the result itself may arrive later.
        assertTrue(plugin().execute(action, JSONArray(args), answer))
        return answer
    }

    private val base64 get() = Base64.encodeToString(picture, Base64.DEFAULT)

    @Before
    fun startApp() {
        // Marks the welcome as confirmed before start, so startup is not held at the welcome
        // dialog.
        welcomed()
        activity = start()
    }

    @Test
    fun configThenSaveFromBase64IntoGalleryWithoutWritePermission() {
        assertTrue(exec("config", "Isekai", "tea_").ok)
        assertTrue(exec("fromBase64", base64, "image/jpeg").ok)
        // No permission prompt appears at the default SDK level.
        assertNull(shadowOf(activity).lastRequestedPermission)

        val save = saved().single()
        assertEquals("Pictures/Isekai", save.path)
        assertEquals("image/jpeg", save.type)
        // The name starts with the configured prefix, and its extension comes from the MIME type:
        // image/jpeg gives .jpg.
        assertTrue(save.name, save.name.startsWith("tea_") && save.name.endsWith(".jpg"))
        assertArrayEquals(picture, save.bytes)
    }

    @Test
    fun fromUrlSavesWithContentTypeAndUnreachableIsNetworkError() {
        // Port 0 lets the system pick a free port on loopback.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.gif") {
            it.responseHeaders.add("Content-Type", "image/gif")
            it.sendResponseHeaders(200, picture.size.toLong())
            it.responseBody.use { body -> body.write(picture) }
        }
        server.start()
        try {
            // fromUrl answers asynchronously, hence await; the server stops in finally even if the
            // assertion fails.
            assertTrue(exec("fromUrl", "http://127.0.0.1:${server.address.port}/a.gif").await().ok)
        } finally {
            server.stop(0)
        }
        val save = saved().single()
        assertEquals("image/gif", save.type)
        assertTrue(save.name.endsWith(".gif"))
        assertArrayEquals(picture, save.bytes)

        // The socket closes when use returns, so nothing listens on that port when it is fetched.
        val closed = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals("NETWORK_ERROR", exec("fromUrl", "http://127.0.0.1:$closed/a.gif").await().error)
    }

    @Test
    fun galleryOrPrefixOutsidePicturesIsFileError() {
        // ".." as gallery, or "../../" as prefix, leads the target out of Pictures. config is
        // accepted either way, and the error shows up only when saving.
        for ((gallery, prefix) in listOf(".." to "", "Isekai" to "../../")) {
            exec("config", gallery, prefix)
            assertEquals(gallery + prefix, "FILE_IO_ERROR", exec("fromBase64", base64, "image/png").error)
        }
        assertTrue(saved().isEmpty())
    }

    @Test
    fun unknownActionOrTooFewArgumentsReturnFalse() {
        // One shared Answer: none of these calls sends a result, so result stays null.
        val answer = Answer()
        // share is unknown; config gets 1 argument instead of 2, fromUrl 0 instead of 1, and
        // fromBase64 1 instead of 2.
        for ((action, args) in listOf("share" to listOf("x", "y"), "config" to listOf("x"),
                "fromUrl" to listOf(), "fromBase64" to listOf(base64))) {
            assertFalse(action, plugin().execute(action, JSONArray(args), answer))
        }
        assertEquals(null, answer.result)
    }

    @Test
    fun galleryNameIsPreferenceWhenSetElseAppLabel() {
        exec("fromBase64", base64, "image/png")
        activity = start()
        // The preference is set only after the new start and still applies, so the gallery name is
        // read when saving.
        appView(activity)!!.preferences.set("SavePictureGalleryName", "Tea")
        exec("fromBase64", base64, "image/png")
        assertEquals(listOf("Pictures/异世界红茶馆", "Pictures/Tea"), saved().map { it.path })
    }

    @Test
    fun upToSdk29AsksWritePermissionThenWritesTheFileAndAsksTheMediaScanner() {
        val pictures = File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES)
        pictures.mkdirs()
        // Forces the older code path; the finally block restores 35, so the static value does not
        // leak into other tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)
        try {
            val denied = exec("fromBase64", base64, "image/png")
            assertEquals(listOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            answer(activity, false)
            assertEquals("PERMISSION_DENIED", denied.error)

            val granted = exec("fromBase64", base64, "image/png")
            // Granting before answering means any permission check made in the callback also
            // passes.
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
            answer(activity, true)
            assertTrue(granted.ok)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        // Only one file exists, because the denied save wrote nothing.
        val file = File(pictures, "异世界红茶馆").listFiles()!!.single()
        assertArrayEquals(picture, file.readBytes())
        val scan = shadowOf(app).broadcastIntents.single { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE }
        assertEquals(file.toURI().path, scan.data!!.path)
    }
}
