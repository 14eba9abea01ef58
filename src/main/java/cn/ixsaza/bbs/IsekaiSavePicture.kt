/*
 * Cordova plugin that saves an image into a gallery folder under Pictures, taking the bytes either
 * from a URL download or from a base64 string. execute routes each action, and both save actions
 * first pass through withWritePermission before reaching savePicture, which writes the file and
 * reports success or one of the ERRORS codes to the JavaScript callback. galleryName and prefix
 * are shared state: initialize sets them, "config" can override them, and every later save reads
 * them. A permission request parks its callback in continues/continuesId until
 * onRequestPermissionResult runs it.
 */
package cn.ixsaza.bbs

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.json.JSONArray
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class IsekaiSavePicture : CordovaPlugin() {
    val TAG = "IsekaiSavePicture"
    enum class ERRORS(val value: String) {
        PERMISSION_DENIED("PERMISSION_DENIED"),
        NETWORK_ERROR("NETWORK_ERROR"),
        FILE_IO_ERROR("FILE_IO_ERROR")
    }
    /**
     * Created in initialize, so downloads depend on initialize having run; until then queue is
     * null and add is skipped.
     */
    var queue: RequestQueue? = null
    var galleryName: String? = null
    var prefix: String = ""

    override fun initialize(cordova: CordovaInterface, webView: CordovaWebView) {
        super.initialize(cordova, webView);
        queue = Volley.newRequestQueue(this.cordova.context);
        // The "SavePictureGalleryName" preference wins; otherwise the app label from getAppName is
        // used.
        galleryName = preferences.getString("SavePictureGalleryName", getAppName());
    }

    override fun execute(action: String?, args: JSONArray, callbackContext: CallbackContext?): Boolean {
        when (action) {
            "config" -> {
                // Each action checks its argument count; with too few arguments control falls
                // through to return false, the same as an unknown action.
                if (args.length() >= 2) {
                    galleryName = args.getString(0);
                    prefix = args.getString(1)
                    callbackContext?.success()
                    return true;
                }
            }
            "fromUrl" -> {
                if (args.length() >= 1) {
                    val url = args.getString(0);
                    downloadPicture(url, callbackContext);
                    return true;
                }
            }
            "fromBase64" -> {
                if (args.length() >= 2) {
                    val data = args.getString(0);
                    val mimeType = args.getString(1);
                    convertFromBase64(data, mimeType, callbackContext)
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resolves the label resource from the package's ApplicationInfo and returns null if the
     * package lookup fails.
     */
    fun getAppName(): String? {
        val context = cordova.context
        val packageManager: PackageManager = context.packageManager
        var packageInfo: PackageInfo?
        try {
            packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            val labelRes: Int = packageInfo.applicationInfo.labelRes
            return context.resources.getString(labelRes)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    /*********************************** Permission API **********************************/

    var continuesId: Int? = null;
    /**
     * Only one request can be pending: a new withWritePermission call replaces both fields, so an
     * earlier callback is dropped.
     */
    var continues: (Boolean) -> Unit = {};

    override fun onRequestPermissionResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        super.onRequestPermissionResult(requestCode, permissions, grantResults)
        // Result codes that don't match the pending id belong to other requests and are ignored;
        // after one run the callback is reset to a no-op so it cannot fire twice.
        if (continuesId != null && requestCode == continuesId) {
            val result = permissions != null && grantResults != null &&
                    grantResults.contains(permissions.indexOf(
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            continues(result);
            continuesId = null;
            continues = {};
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private fun withWritePermission(callback: (Boolean) -> Unit) {
        // From SDK 30 savePicture goes through MediaStore, which needs no write permission.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(cordova.context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED) {
            callback(true)
        } else {
            continues = callback;
            // A random id in 1..65535 ties the permission result back to this request.
            continuesId = (1..65535).random()
            cordova.requestPermission(this, continuesId!!,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /*********************************** IO API **********************************/

    private fun downloadPicture(url: String, callbackContext: CallbackContext?) {
        withWritePermission { result ->
            if (result) {
                // The success listener takes the body bytes and picks the MIME type from the
                // response headers; any Volley error becomes NETWORK_ERROR.
                val request = InputStreamVolleyRequest(Request.Method.GET, url,
                    { response ->
                        val data = response!!.data;
                        savePicture(data, getMimeType(response.headers), callbackContext);
                    },
                    { error ->

                        callbackContext?.error(ERRORS.NETWORK_ERROR.value);
                    })

                queue?.add(request)
            } else {
                callbackContext?.error(ERRORS.PERMISSION_DENIED.value);
            }
        }
    }

    private  fun convertFromBase64(input: String, mimeType: String, callbackContext: CallbackContext?) {
        withWritePermission { result ->
            if (result) {
                // Decoded with Base64.DEFAULT; the caller-supplied mimeType is used unchanged for
                // the file extension and the MediaStore entry.
                val data = Base64.decode(input, Base64.DEFAULT)
                savePicture(data, mimeType, callbackContext)
            } else {
                callbackContext?.error(ERRORS.PERMISSION_DENIED.value);
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    internal fun savePicture(content: ByteArray, mimeType: String, callbackContext: CallbackContext?) {
        val name = getFileName(mimeType)
        try {
            val picturesDir = File(Environment.getExternalStorageDirectory().toString() +
                    "/" + Environment.DIRECTORY_PICTURES)
            val dir = File(picturesDir.toString() + "/" + galleryName)
            val filePath = File(dir, name)
            // Canonical-path checks: the gallery folder must sit inside Pictures, the file must
            // sit inside the gallery folder, and the file must not resolve to the folder itself.
            // For example, galleryName "../Download" resolves beside Pictures, fails the first
            // check and ends as FILE_IO_ERROR.
            if (!isWithin(picturesDir, dir) || !isWithin(dir, filePath) || isWithin(filePath, dir)) {
                throw IOException("Target path outside of pictures directory")
            }
            // Up to Android 10 the file is written directly and a media-scan broadcast makes it
            // visible; later versions insert a MediaStore row whose RELATIVE_PATH places it in the
            // same Pictures/galleryName folder and stream the bytes into it.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.Q) {
                // mkdir creates one level only; if the folder still doesn't exist, the
                // FileOutputStream constructor throws an IOException that is caught below.
                if (!dir.exists()) dir.mkdir()
                val fos = FileOutputStream(filePath)
                fos.use {
                    fos.write(content)
                    fos.flush()
                }
                val uri = Uri.fromFile(filePath)
                cordova.context!!.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
            } else {
                val values = ContentValues()
                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name)
                values.put(MediaStore.Images.Media.TITLE, name)
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + galleryName)

                val uri = cordova.context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: throw IOException("Cannot create media store entry")
                val stream = cordova.context.contentResolver.openOutputStream(uri);
                val os = BufferedOutputStream(stream)
                os.use {
                    os.write(content)
                    os.flush()
                }
            }

            // Reached only after the write finished without an IOException.
            callbackContext?.success();
        } catch (e: IOException) {
            Log.d(TAG, "Cannot save picture", e)
            callbackContext?.error(ERRORS.FILE_IO_ERROR.value);
        }
    }

    /**
     * Comparing canonical paths resolves ".." and symbolic links; appending the separator stops a
     * sibling such as "Pictures2" from passing as inside "Pictures".
     */
    private fun isWithin(base: File, target: File): Boolean {
        val basePath = base.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }

    /**
     * Tries three spellings of the header key in order; a null map or no match falls back to
     * image/png.
     */
    internal fun getMimeType(headers: Map<String, String>?): String {
        val defaultType = "image/png";
        if (headers == null) return defaultType;
        return headers.get("Content-Type") ?:
        headers.get("Content-type") ?: headers.get("content-type") ?: defaultType
    }

    private fun getFileName(mimeType: String): String {
        // The greedy regex strips everything up to the last slash, so "image/jpeg" gives "jpeg",
        // which is rewritten to "jpg"; with prefix "img_" the name becomes "img_" plus a
        // yyyyMMdd-HHmmss-SSS timestamp plus ".jpg".
        var ext = mimeType.replace("^.*/".toRegex(), "");
        if (ext.equals("jpeg")) ext = "jpg";
        val currentDate = SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.getDefault()).format(Date())
        return "$prefix$currentDate.$ext"
    }
}
