/*
 * Decides whether the status bar should be transparent for a URL by parsing config.xml once, at
 * construction, into an allow list of statusbar-transparent href patterns. The no-argument check
 * tests the start URL captured after that parse.
 */
package org.apache.cordova.statusbar;

import android.content.Context;

import org.apache.cordova.AllowList;
import org.apache.cordova.Config;
import org.apache.cordova.ConfigXmlParser;
import org.xmlpull.v1.XmlPullParser;

public class StatusBarTransparentConfig {
    private final AllowList statusBarTransparentUrls = new AllowList();
    private final String launchUrl;

    public StatusBarTransparentConfig(Context context){
        CustomConfigXmlParser parser = new CustomConfigXmlParser();
        parser.parse(context);
        // Captured once, so the no-argument shouldTransparentStatusBar keeps testing this value
        // even if the start URL later changes.
        launchUrl = Config.getStartUrl();
    }

    public String getLaunchUrl() {
        return launchUrl;
    }

    public boolean shouldTransparentStatusBar(String url) {
        return statusBarTransparentUrls.isUrlAllowListed(url);
    }

    public boolean shouldTransparentStatusBar() {
        return statusBarTransparentUrls.isUrlAllowListed(launchUrl);
    }

    // Collects the href of every <statusbar-transparent> tag in config.xml into the allow list
    private class CustomConfigXmlParser extends ConfigXmlParser {
        @Override
        public void handleStartTag(XmlPullParser xml) {
            // Overriding replaces the parent's start-tag handling, so every other tag is ignored
            // here.
            if (xml.getName().equals("statusbar-transparent")) {
                String href = xml.getAttributeValue(null, "href");
                statusBarTransparentUrls.addAllowListEntry(href, false);
            }
        }

        @Override
        public void handleEndTag(XmlPullParser xml) { }
    }
}
