/*
 * Stand-in for the hot code push Cordova plug-in: the npm package has no getFileStructure(), which
 * UriRemapper calls, so this holds only that member. Registered as feature HotCodePush; its www
 * folder is a folder of the app's own files.
 */
package com.nordnetab.chcp.main;

import com.nordnetab.chcp.main.model.PluginFilesStructure;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class HotCodePushPlugin extends CordovaPlugin {
    private PluginFilesStructure fileStructure;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        fileStructure = new PluginFilesStructure(cordova.getContext());
    }

    public PluginFilesStructure getFileStructure() {
        return fileStructure;
    }
}
