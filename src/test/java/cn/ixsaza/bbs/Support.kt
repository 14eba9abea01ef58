package cn.ixsaza.bbs

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import org.apache.cordova.CordovaActivity
import org.apache.cordova.CordovaWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild

// Helpers shared by the tests: start MainActivity as Android would and look at what it shows.

const val LAUNCH_URL = "https://bbs.forum.example/"

fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

fun appView(activity: MainActivity): CordovaWebView? =
    CordovaActivity::class.java.getDeclaredField("appView").apply { isAccessible = true }
        .get(activity) as CordovaWebView?

fun loadedUrl(activity: MainActivity): String? =
    appView(activity)?.let { shadowOf(it.view as WebView).lastLoadedUrl }

fun initPrefs(context: Context) = context.getSharedPreferences("init", Context.MODE_PRIVATE)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The welcome was confirmed on an earlier start. */
fun welcomed() = initPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("isInit", true).commit()

/** Polls a value that another thread posts to the main looper: sleep, idle, until it comes or millis pass. */
fun <T : Any> await(millis: Long, value: () -> T?): T? {
    for (i in 0 until millis / 50) {
        value()?.let { return it }
        Thread.sleep(50)
        idle()
    }
    return value()
}

/** A device with this ABI and, unless null, this version of com.google.android.webview. */
fun device(abi: String, webview: String?) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    ShadowBuild.setSupportedAbis(arrayOf(abi))
    pm.removePackage("com.google.android.webview")
    if (webview != null) pm.installPackage(PackageInfo().apply {
        packageName = "com.google.android.webview"
        versionName = webview
    })
}

fun latestDialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

fun title(dialog: AlertDialog?) = dialog?.let { shadowOf(it).title.toString() }

fun click(dialog: AlertDialog?, which: Int) {
    dialog!!.getButton(which).performClick()
    idle()
}

/** Answers the activity's pending permission request, for all its permissions, as the system delivers it. */
fun answer(activity: MainActivity, granted: Boolean) {
    val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    val data = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result })
    shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
}

/** The listener MainActivity handed to QbSdk (kept in its static field G), called here in place of Tencent's server. */
fun tbsListener() = QbSdk::class.java.getDeclaredField("G").apply { isAccessible = true }.get(null) as TbsListener
