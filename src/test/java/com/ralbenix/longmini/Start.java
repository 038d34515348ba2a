/*
 * Runs the app once under Robolectric and prints what it set up: the page the main WebView loaded,
 * which of eight named JavaScript interfaces are registered, and the listener names
 * SupportLibReflectionUtil finds on the WebView. It then takes the activity through pause, stop
 * and destroy and prints closed, so a failure during shutdown shows up as that line missing.
 */
package com.ralbenix.longmini;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start command: runs the app in its host, Robolectric, and prints what it loaded and registered. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() {
        ActivityController<MainActivity> app = AppTesting.launch();
        WebView web = AppTesting.mainWebView(app.get());
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        for (String name : new String[]{"AndroidAuth", "AndroidVoice", "AndroidDownload", "AndroidUi",
                "AndroidFile", "AndroidSaveText", "AndroidAccount", "AndroidDevice"}) {
            // Names without a registered interface are skipped without output.
            if (shadowOf(web).getJavascriptInterface(name) != null) System.out.println("interface: " + name);
        }
        for (String name : SupportLibReflectionUtil.listeners(web).keySet()) System.out.println("listener: " + name);
        app.pause().stop().destroy();
        System.out.println("closed");
    }
}
