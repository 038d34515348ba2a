package com.ralbenix.longmini;

import static com.ralbenix.longmini.AppTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import java.util.Arrays;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsWithPageBridgesListenersAndInsets() {
        MainActivity activity = launch().get();
        WebView web = mainWebView(activity);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        for (String name : Arrays.asList("AndroidAuth", "AndroidVoice", "AndroidDownload", "AndroidUi",
                "AndroidFile", "AndroidSaveText", "AndroidAccount", "AndroidDevice")) {
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
        }
        assertEquals(Arrays.asList("__longworkKnowledgeDownloadNative", "__longworkUpdate",
                        "__longworkPrinterLanNative", "__longworkSystemRemindersNative"),
                Arrays.asList(SupportLibReflectionUtil.listeners(web).keySet().toArray()));
        assertEquals(1, SupportLibReflectionUtil.documentStartScripts(web).size());
        String insets = lastScript(web, "--android-keyboard");
        assertTrue(insets, insets.matches(".*'--android-inset-top','\\d+px'\\);.*'--android-inset-bottom','\\d+px'\\);"
                + ".*'--android-keyboard','\\d+px'\\);"));
    }
}
