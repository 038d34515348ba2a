/*
 * Robolectric tests of MainActivity as seen through its WebViews. They cover the loaded page, the
 * registered bridges and message listeners, and window insets written as CSS variables. They also
 * cover the device info bridge, the sequence of back presses, and recovery after the renderer
 * crashes.
 */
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
    @org.robolectric.annotation.Config(qualifiers = "xxhdpi")
    public void startsWithPageBridgesListenersAndInsets() {
        MainActivity activity = launch().get();
        WebView web = mainWebView(activity);
        // The page is loaded from the app's assets.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        for (String name : Arrays.asList("AndroidAuth", "AndroidVoice", "AndroidDownload", "AndroidUi",
                "AndroidFile", "AndroidSaveText", "AndroidAccount", "AndroidDevice")) {
            assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
        }
        // Compared as ordered lists, so registration order is part of what is checked.
        assertEquals(Arrays.asList("__longworkKnowledgeDownloadNative", "__longworkUpdate",
                        "__longworkPrinterLanNative", "__longworkSystemRemindersNative"),
                Arrays.asList(SupportLibReflectionUtil.listeners(web).keySet().toArray()));
        assertEquals(1, SupportLibReflectionUtil.documentStartScripts(web).size());
        // The system hands its bars and the keyboard to the window, as on a device.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new android.view.WindowInsets.Builder()
                .setInsets(android.view.WindowInsets.Type.statusBars(), android.graphics.Insets.of(0, 72, 0, 0))
                .setInsets(android.view.WindowInsets.Type.navigationBars(), android.graphics.Insets.of(0, 0, 0, 96))
                .setInsets(android.view.WindowInsets.Type.ime(), android.graphics.Insets.of(0, 0, 0, 1005)).build());
        // At xxhdpi density 3, the 72, 96 and 1005 pixel insets become 24, 32 and 335 CSS pixels.
        // The last script mentioning --android-keyboard carries all three values.
        assertEquals("document.documentElement.style.setProperty('--android-inset-top','24px');"
                + "document.documentElement.style.setProperty('--android-inset-bottom','32px');"
                + "document.documentElement.style.setProperty('--android-keyboard','335px');",
                lastScript(web, "--android-keyboard"));
        assertEquals(android.graphics.Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        call(activity, "AndroidUi", "statusBarDark", true);
        // statusBarDark true paints the WebView's parent with this dark colour, while the status
        // bar itself stays transparent.
        assertEquals(android.graphics.Color.rgb(0x0B, 0x0B, 0x0B),
                ((android.graphics.drawable.ColorDrawable) ((android.view.View) web.getParent()).getBackground()).getColor());
    }

    @Test
    public void deviceInfoNamesTheDeviceAndItsSystem() throws Exception {
        // Build values are set before launch so that the device bridge reads them.
        org.robolectric.shadows.ShadowBuild.setVersionRelease("15");
        org.robolectric.shadows.ShadowBuild.setSystemOnChipManufacturer("Qualcomm");
        org.robolectric.shadows.ShadowBuild.setSystemOnChipModel("SM7435");
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        MainActivity activity = launch().get();
        org.json.JSONObject info = new org.json.JSONObject((String) call(activity, "AndroidDevice", "info"));
        assertFalse(info.getString("name").isEmpty());
        assertEquals("Android 15 (API 35)", info.getString("system"));
        // The chip string joins the system-on-chip manufacturer and model, then a slash and the
        // first supported ABI.
        assertEquals("Qualcomm SM7435 / arm64-v8a", info.getString("chip"));
        assertEquals("53", info.getString("build"));
    }

    /**
     * A renderer-gone detail that reports a crash, used to drive onRenderProcessGone.
     */
    private static final android.webkit.RenderProcessGoneDetail CRASH = new android.webkit.RenderProcessGoneDetail() {
        @Override public boolean didCrash() { return true; }
        @Override public int rendererPriorityAtExit() { return 0; }
    };

    @Test
    public void backClosesAuthThenExternalPageThenReturnsToTheAppThenAsksThePageThenExitsOnDoublePress() {
        ActivityController<MainActivity> app = launch();
        MainActivity activity = app.get();
        WebView web = mainWebView(activity);
        // Sign-in and the external link each stack a view above the main WebView, giving three
        // children.
        call(activity, "AndroidAuth", "signIn");
        assertTrue(navigate(web, "https://example.org/article", false));
        assertEquals(3, ((android.view.ViewGroup) web.getParent()).getChildCount());
        // The first back press rejects the pending sign-in and leaves the external page on top;
        // the second closes that page.
        activity.onBackPressed();
        assertNotNull(lastScript(web, "__nativeAuth__.reject("));
        assertEquals("https://example.org/article", shadowOf(topWebView(activity)).getLastLoadedUrl());
        activity.onBackPressed();
        assertSame(web, topWebView(activity));

        web.loadUrl("https://example.org/other");
        activity.onBackPressed();
        // With no overlays open, back goes through the main WebView's own history first.
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());

        // A device has been up for longer than the double-press window; the host's clock starts near 0.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        activity.onBackPressed();
        // Back then asks the page through __nativeBack__; an answer of true means the page handled
        // it.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("__nativeBack__"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // A false answer on the first press does not exit; a second false within the window
        // finishes the activity.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rendererCrashReloadsOnceAMinuteThenAsksWithReloadAndExit() {
        MainActivity activity = launch().get();
        WebView first = mainWebView(activity);
        // The first crash is handled by replacing the WebView and reloading the app page.
        assertTrue(shadowOf(first).getWebViewClient().onRenderProcessGone(first, CRASH));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        WebView second = mainWebView(activity);
        assertNotSame(first, second);
        assertEquals("file:///android_asset/index.html", shadowOf(second).getLastLoadedUrl());

        // A second crash within a minute shows a dialog instead of reloading automatically;
        // choosing reload replaces the WebView again.
        shadowOf(second).getWebViewClient().onRenderProcessGone(second, CRASH);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("重新加载", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotSame(second, mainWebView(activity));
    }
}
