package com.ralbenix.longmini;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.chromium.support_lib_glue.ShadowEngineWebView;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/** What the tests share: start the app, find its WebView, read its scripts, wait for workers. */
final class AppTesting {
    private AppTesting() {
    }

    static ActivityController<MainActivity> launch() {
        // FileProvider keeps its roots in a static cache; each test has a new data folder.
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pageLoaded(controller.get());
        return controller;
    }

    /** Plays the page-started and page-finished callbacks of the main WebView's current page. */
    static void pageLoaded(MainActivity activity) {
        WebView web = mainWebView(activity);
        shadowOf(web).getWebViewClient().onPageStarted(web, web.getUrl(), null);
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    /** The main WebView is the first child of the activity's root layout. */
    static WebView mainWebView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** The WebView on top: the auth or external page while one is open. */
    static WebView topWebView(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        return (WebView) root.getChildAt(root.getChildCount() - 1);
    }

    /** Plays a navigation of the view to url through its WebViewClient; true when the app took it over. */
    static boolean navigate(WebView view, String url, boolean gesture) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, gesture));
    }

    static android.webkit.WebResourceRequest request(String url, boolean gesture) {
        android.net.Uri uri = android.net.Uri.parse(url);
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** Calls a method of a JavaScript interface object as the page would, by name. */
    static Object call(MainActivity activity, String bridge, String method, Object... args) {
        Object target = shadowOf(mainWebView(activity)).getJavascriptInterface(bridge);
        for (java.lang.reflect.Method candidate : target.getClass().getDeclaredMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) continue;
            candidate.setAccessible(true);
            try { return candidate.invoke(target, args); }
            catch (java.lang.reflect.InvocationTargetException e) { throw new AssertionError(e.getCause()); }
            catch (IllegalAccessException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no method " + bridge + "." + method);
    }

    static List<String> scripts(WebView view) {
        return ((ShadowEngineWebView) Shadow.extract(view)).scripts();
    }

    static List<String> post(MainActivity activity, String listener, String data) {
        return SupportLibReflectionUtil.postMessage(mainWebView(activity), listener, data);
    }

    /** The last evaluated script that contains the marker, or null. */
    static String lastScript(WebView view, String marker) {
        List<String> all = scripts(view);
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).contains(marker)) return all.get(i);
        return null;
    }

    /** Runs the main looper until the condition holds; background threads post back to it. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(android.os.Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static String awaitScript(WebView view, String marker) {
        await(() -> lastScript(view, marker) != null);
        return lastScript(view, marker);
    }
}
