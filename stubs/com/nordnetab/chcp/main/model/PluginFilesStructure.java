/*
 * Stand-in for the hot code push plug-in's file layout: only the www folder, which UriRemapper
 * reads, kept in the app's own files folder.
 */
package com.nordnetab.chcp.main.model;

import android.content.Context;

import java.io.File;

public class PluginFilesStructure {
    private final String wwwFolder;

    public PluginFilesStructure(Context context) {
        wwwFolder = new File(context.getFilesDir(), "www").getAbsolutePath();
    }

    public String getWwwFolder() {
        return wwwFolder;
    }
}
