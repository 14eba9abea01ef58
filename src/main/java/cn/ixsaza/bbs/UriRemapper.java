/*
 * Redirects web view requests to local copies of files when one exists, and leaves them to load
 * from the network otherwise. remapUri checks existsCache and, on a miss, calls testLocalAssets,
 * which tries the hot code push www folder and then the packaged www assets. Both sources are
 * tried by path alone and then by host plus path. Every result is cached for the plugin's
 * lifetime, including misses, so a file that appears later is not picked up for a key already
 * seen.
 */
package cn.ixsaza.bbs;

import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.nordnetab.chcp.main.HotCodePushPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class UriRemapper extends CordovaPlugin {
    private static final String TAG = "UriRemapper";
    private AssetManager assets;
    /**
     * Stays null when no plugin is registered under that name, in which case only packaged assets
     * are searched.
     */
    private HotCodePushPlugin chcp;
    // remapUri is called from the web view's request threads in parallel.
    private final Map<String, String> existsCache = Collections.synchronizedMap(new HashMap<>());

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        assets = cordova.getActivity().getAssets();
        chcp = (HotCodePushPlugin) webView.getPluginManager().getPlugin("HotCodePush");
    }

    private boolean assetsExists(String path) {
        try {
            // Opening a stream is the existence test. A missing file gives false, and any other
            // I/O error is logged and also treated as missing.
            InputStream f = assets.open(path);
            f.close();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. The trailing separator stops a base of
     * "/data/www" from accepting "/data/www2/a.js".
     */
    private static boolean isInsideFolder(String folder, File f) throws IOException {
        String base = new File(folder).getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return f.getCanonicalPath().startsWith(base);
    }

    private String testLocalAssets(Uri uri) {
        if (chcp != null) {
            String wwwFolder = chcp.getFileStructure().getWwwFolder();
            // 尝试从www目录获取文件
            String szFile = wwwFolder + uri.getPath();
            File f = null;
            try {
                f = new File(szFile);
                // Rejects request paths such as "/../x" that would climb out of the www folder;
                // any exception counts as not found.
                if (isInsideFolder(wwwFolder, f) && f.exists() && f.isFile()) {
                    return "file://" + szFile;
                }
            } catch (Exception ignored) {
            }

            // 尝试从www/domain目录获取文件
            szFile = wwwFolder + "/" + uri.getHost() + uri.getPath();
            try {
                f = new File(szFile);
                if (isInsideFolder(wwwFolder, f) && f.exists() && f.isFile()) {
                    return "file://" + szFile;
                }
            } catch (Exception ignored) {
            }
        }

        // 尝试从assets/www目录获取文件
        String szFile = "www" + uri.getPath();
        if (assetsExists(szFile)) {
            return "file:///android_asset/" + szFile;
        }

        // 尝试从assets/www/domain目录获取文件
        szFile = "www/" + uri.getHost();
        szFile += uri.getPath();
        if (assetsExists(szFile)) {
            return "file:///android_asset/" + szFile;
        }
        return null;
    }

    @Override
    public Uri remapUri(Uri uri) {
        // The query string and port are not part of the key, so requests that differ only in those
        // share one entry.
        String hashKey = uri.getScheme() + "://" + uri.getHost() + uri.getPath();
        String szReturn;
        // containsKey separates a cached null, meaning "load online", from a key never probed.
        if (existsCache.containsKey(hashKey)) {
            szReturn = existsCache.get(hashKey);
        } else {
            szReturn = testLocalAssets(uri);
            existsCache.put(hashKey, szReturn);
        }
        if (szReturn != null) {

            return Uri.parse(szReturn);
        } else {
            Log.d(TAG, "Loading file online: " + uri.getPath());
            // A null return leaves the request unmapped, so the original URL is fetched.
            return null;
        }
    }
}
