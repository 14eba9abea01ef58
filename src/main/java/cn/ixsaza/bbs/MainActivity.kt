/*
 * Starts a Cordova app that picks its web view engine at launch and then loads the start page.
 * onCreate registers notification channels, shows a one-time welcome dialog, and hands off to
 * onStartWebview. onStartWebview reads the system WebView's major version and the CPU ABIs to
 * choose between the system engine and the X5 kernel from QbSdk. The X5 path may first ask for
 * storage permission through withFilePermission, whose callback waits in continues and continuesId
 * until onRequestPermissionsResult arrives. Each launch path ends in onWebviewLoaded, and the
 * "init" shared preferences remember the first run and the X5 outcome across launches.
 */
package cn.ixsaza.bbs

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import org.apache.cordova.CordovaActivity
import org.apache.cordova.engine.SystemWebViewEngine

class MainActivity : CordovaActivity() {

    val TAG = "MainActivity"

    /**
     * Request code of the pending permission request, or null when none is outstanding; it is
     * paired with continues.
     */
    var continuesId: Int? = null
    /**
     * Callback waiting for the permission result; it is reset to a no-op after it runs so the same
     * callback is not run twice.
     */
    var continues: (Boolean) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initChannels()

        val sp = getSharedPreferences("init", Context.MODE_PRIVATE)

        // 检查是否已经初始化
        if (!sp.getBoolean("isInit", false)) {
            // The dialog can't be dismissed except through OK, so isInit is written only after the
            // user taps OK, and the web view is started from inside that handler; until then
            // nothing loads.
            alert(
                "提示",
                "欢迎来到异世界红茶馆！",
                {
                    val editor = sp.edit()
                    editor.putBoolean("isInit", true)
                    editor.apply()

                    onStartWebview()
                }
            )
        } else {
            onStartWebview()
        }

    }

    fun onStartWebview() {
        // Stays 0 when the WebView package is not found, which sends the code into the under-77
        // branch.
        var webviewMajorVersion = 0
        val isx86 = Build.SUPPORTED_ABIS.contains("x86")
        val isx86_64 = Build.SUPPORTED_ABIS.contains("x86_64")
        // contains is an exact element match, so only an ABI listed as "armeabi" counts; a list of
        // just "arm64-v8a", for example, takes the final else branch and uses the system engine.
        val isArm = Build.SUPPORTED_ABIS.contains("armeabi")

        // 检查webview版本是否大于77
        webviewVersion()?.let {
            // Keeps the text before the first dot: "83.0.4103.106" gives 83, which skips the X5
            // path entirely.
            webviewMajorVersion = it.substring(0, it.indexOf('.')).toInt()
        }

        val sp = getSharedPreferences("init", Context.MODE_PRIVATE)

        if (webviewMajorVersion < 77) {
            // Each non-ARM branch pins the Cordova webview preference to SystemWebViewEngine and
            // yields false; only the ARM branch can yield true.
            val needInitX5 = if (isx86) {
                // x86架构不需要X5内核初始化
                preferences.set("webview", SystemWebViewEngine::class.java.canonicalName)
                false
            } else if (isx86_64) {
                // x86_64架构不需要X5内核初始化
                preferences.set("webview", SystemWebViewEngine::class.java.canonicalName)
                false
            } else if (isArm) {
                // arm架构可以使用X5内核加载x5webview 但还是有可能安装失败
                // 如果已经安装则先加载
                val ignoreX5Init = sp.getBoolean("ignoreX5Init", false)
                // Once an earlier install has finished (either flag set), X5 starts quietly and
                // the page loads at the end of this method without waiting for QbSdk.
                if (sp.getBoolean("isX5Available", false) || ignoreX5Init) {
                    doInitX5(true) { }
                    false
                } else {
                    true
                }
            } else {
                preferences.set("webview", SystemWebViewEngine::class.java.canonicalName)
                false
            }

            if (needInitX5) {
                // 需要初始化X5
                // 由WebviewLoaded初始化webview
                initX5 {
                    onWebviewLoaded()
                }
                // Return so that onWebviewLoaded runs once, from initX5's callback, and not also
                // below.
                return
            }

        } else {
            // 否则直接使用系统webview
            preferences.set("webview", SystemWebViewEngine::class.java.canonicalName)
        }

        onWebviewLoaded()
    }

    private fun onWebviewLoaded() {
        // enable Cordova apps to be started in the background
        val bundle = intent.extras
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true)
        }

        // The webview preference is set before this call so the chosen engine is in place when the
        // page loads.
        loadUrl(launchUrl)
    }

    /**
     * True only when both read and write storage permissions are granted.
     */
    private fun hasFilePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Runs callback(true) at once if both permissions are granted; otherwise it stores the
     * callback and asks for both, leaving the answer to onRequestPermissionsResult. A second call
     * before that answer replaces the stored callback and code, so the first callback never runs.
     */
    private fun withFilePermission(callback: (Boolean) -> Unit) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        )
            callback(true)
        else {
            continues = callback
            // A random code in 1..65535 ties the answer to this request; results carrying any
            // other code are ignored.
            val reqCode = (1..65535).random()
            continuesId = reqCode
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                reqCode
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        continuesId?.let {
            if (requestCode == it) {
                // 请求被中断时结果数组为空，视为未授权
                val index = permissions.indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                // Only WRITE_EXTERNAL_STORAGE decides the result; a missing entry or empty arrays
                // count as denied.
                val ok = index >= 0 && index < grantResults.size &&
                        grantResults[index] == PackageManager.PERMISSION_GRANTED
                continues(ok)
                // Clearing both makes any later result with the same code a no-op.
                continuesId = null
                continues = {}
            }
        }
    }

    /**
     * Returns the versionName of the com.google.android.webview package, or null when that package
     * is not installed.
     */
    private fun webviewVersion(): String? {
        var version: String? = null
        val pm: PackageManager = packageManager
        try {
            version = pm.getPackageInfo("com.google.android.webview", 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            version = null
        }
        return version
    }

    /**
     * Shows a non-cancelable dialog; the negative button appears only when onCancel is given, so
     * with the default null the only way out is OK.
     */
    private fun alert(
        title: String,
        message: String,
        onOk: () -> Unit,
        onCancel: (() -> Unit)? = null
    ) {
        val dialog = AlertDialog.Builder(
            this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )

        dialog.setCancelable(false)
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setPositiveButton("确定") { _, _ -> onOk() }
        if (onCancel != null)
            dialog.setNegativeButton("取消") { _, _ -> onCancel() }
        dialog.create()
        dialog.show()
    }

    /**
     * Bundles the shown dialog with its progress bar and percentage label so download callbacks
     * can update and dismiss it.
     */
    data class ProgressDialogResult(
        val dialog: AlertDialog,
        val progressBar: ProgressBar,
        val text: TextView
    )

    private fun createProgressDialog(
        title: String,
        context: Context,
        onCancel: () -> Unit
    ): ProgressDialogResult {
        // 创建弹窗内容
        val layoutInflater =
            getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        /**
         * Inflated with a null parent because the dialog, not a view group, hosts the layout.
         */
        val view = layoutInflater.inflate(R.layout.dialog_progress_view, null)

        // 创建弹窗
        val dialog = AlertDialog.Builder(
            this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert
        )
        dialog.setCancelable(false)
        dialog.setTitle(title)
        dialog.setView(view)
        val d = dialog.create()
        d.show()

        return ProgressDialogResult(
            d,
            view.findViewById(R.id.progressBar),
            view.findViewById(R.id.textView9)
        )
    }

    /**
     * With storage permission already granted X5 loads right away; without it the user first sees
     * an explanation, then the system request. callback is reached on both the granted and the
     * denied path, so the page loads either way.
     */
    private fun initX5(callback: () -> Unit) {
        if (hasFilePermission()) {
            doInitX5(false, callback)
        } else {
            // 没有文件权限
            alert(
                "提示",
                "您的系统Webview版本较低，即将加载兼容内核\n加载兼容内核需要访问文件的权限",
                {
                    withFilePermission {
                        if (it) {
                            doInitX5(false, callback)
                        } else {
                            // On denial the page still loads, without the compatible kernel.
                            Log.d(TAG, "没有获取文件权限")
                            callback()
                        }
                    }
                }
            )
        }
    }

    /**
     * With quiet false a progress dialog is shown and a TbsListener records the install outcome;
     * in both modes callback runs from onViewInitFinished once QbSdk has set up the view.
     */
    fun doInitX5(quiet: Boolean, callback: () -> Unit) {
        // quiet为true时不显示下载进度弹窗，也不监听内核下载结果

        if (!quiet) {
            // 创建弹窗
            val dialog = createProgressDialog("正在下载兼容内核", this) { }

            // 监听内核下载结果
            QbSdk.setTbsListener(object : TbsListener {
                override fun onDownloadFinish(resultCode: Int) {
                }

                override fun onInstallFinish(resultCode: Int) {
                    // UI work in these listener methods goes through runOnUiThread, as QbSdk
                    // callbacks are not assumed to arrive on the main thread.
                    runOnUiThread { dialog.dialog.dismiss() }

                    Log.d(TAG, "X5内核加载结果：${resultCode}")

                    val sp = getSharedPreferences("init", Context.MODE_PRIVATE)
                    val editor = sp.edit()

                    // 忽略X5内核初始化结果
                    editor.putBoolean("ignoreX5Init", true)

                    // ignoreX5Init is set whatever the result, so the next launch on ARM takes the
                    // quiet path in onStartWebview instead of downloading again; only success also
                    // sets isX5Available.
                    if (resultCode == TbsListener.ErrorCode.DOWNLOAD_INSTALL_SUCCESS) {
                        // 下载成功，不再初始化x5，直接加载X5Webview
                        editor.putBoolean("isX5Available", true)
                    } else {
                        // 下载失败，警告用户
                        Log.d(TAG, "X5内核加载失败")
                        runOnUiThread { alertNeedUpdateWebview() }
                    }

                    editor.apply()
                }

                override fun onDownloadProgress(progress: Int) {
                    // 更新进度
                    runOnUiThread {
                        dialog.progressBar.progress = progress
                        // The label shows the raw value as a percentage, so a progress of 42 reads
                        // "42%".
                        dialog.text.text = "$progress%"
                    }
                }

            })
        }

        // 初始化x5内核
        val cb = object : QbSdk.PreInitCallback {
            override fun onCoreInitFinished() {}

            override fun onViewInitFinished(isX5Loaded: Boolean) {
                // x5内核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败
                Log.d(TAG, "X5 WebView加载结果：${isX5Loaded}")
                callback()
            }
        }

        // Runs in both modes; quiet only controls whether the dialog and listener are set up
        // above.
        QbSdk.initX5Environment(this, cb)
    }

    private fun initChannels() {
        // Channels and groups exist only from Android O; older versions need none, so the method
        // returns early.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return

        // 初始化通知通道和组
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // 论坛消息
        val nGroup0 = NotificationChannelGroup("NORMAL", "论坛消息")
        // Creating a group or channel with an ID that already exists updates it, so running this
        // on each onCreate does not add duplicates.
        manager.createNotificationChannelGroup(nGroup0)

        // 帖子消息
        val nChannel0 = NotificationChannel("TOPIC", "帖子通知", NotificationManager.IMPORTANCE_HIGH)
        nChannel0.description = "回复、@等的通知"
        // The group value must match the ID of a group created here, either "NORMAL" or "CHAT".
        nChannel0.group = "NORMAL"
        manager.createNotificationChannel(nChannel0)

        // 关注内容消息
        val nChannel1 = NotificationChannel(
            "FOLLOW", "关注内容",
            NotificationManager.IMPORTANCE_HIGH
        )
        nChannel1.description = "关注内容更新通知"
        nChannel1.group = "NORMAL"
        manager.createNotificationChannel(nChannel1)

        // 其他重要提醒
        val nChannel2 = NotificationChannel(
            "NOTIFICATION", "其他重要提醒",
            NotificationManager.IMPORTANCE_HIGH
        )
        nChannel2.description = "好友申请、群组申请通知"
        nChannel2.group = "NORMAL"
        manager.createNotificationChannel(nChannel2)

        // 其他消息
        val nChannel3 = NotificationChannel(
            "DEFAULT", "其他",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        nChannel3.group = "NORMAL"
        manager.createNotificationChannel(nChannel3)

        // 聊天消息
        val nGroup1 = NotificationChannelGroup("CHAT", "聊天消息")
        manager.createNotificationChannelGroup(nGroup1)

        // 新消息
        val nChannel4 = NotificationChannel(
            "NEW_MESSAGE", "新消息",
            NotificationManager.IMPORTANCE_HIGH
        )
        nChannel4.description = "私聊消息通知"
        nChannel4.group = "CHAT"
        manager.createNotificationChannel(nChannel4)

        // 新群组消息
        val nChannel5 = NotificationChannel(
            "NEW_GROUP_MESSAGE", "新群组消息",
            NotificationManager.IMPORTANCE_DEFAULT
        )
        nChannel5.description = "群组聊天消息通知"
        nChannel5.group = "CHAT"
        manager.createNotificationChannel(nChannel5)
    }

    /**
     * 使用系统默认浏览器打开链接
     */
    private fun openUrlInBrowser(url: String) {
        // 使用Intent.ACTION_VIEW, 使用系统默认的浏览器来打开这个链接
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(url)
        }
        // Used by the buttons of alertNeedUpdateWebview to send the user to the browser.
        startActivity(intent)

    }

    /**
     * Shown after a failed X5 install; each button closes the dialog, two of them first open a
     * page in the browser, and none of them stops the app.
     */
    private fun alertNeedUpdateWebview() {
        val dialog = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
        dialog.setCancelable(false)
        dialog.setTitle("提示")
        dialog.setMessage("兼容内核加载失败，软件功能可能会有未知问题，您可以升级系统Webview，或使用浏览器继续访问 https://bbs.forum.example")
        dialog.setNegativeButton("跳过") { _, _ -> }
        dialog.setNeutralButton("查看升级方法") { _, _ ->
            openUrlInBrowser("https://bbs.forum.example/topic/35")
        }
        dialog.setPositiveButton("打开网站") { _, _ ->
            openUrlInBrowser("https://bbs.forum.example/")
        }

        dialog.create()
        dialog.show()
    }
}
