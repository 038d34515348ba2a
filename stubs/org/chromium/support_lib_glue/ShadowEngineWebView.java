/*
 * Stand-in for the WebView engine (Chromium) under Robolectric: the engine's class loader is the
 * test class loader, so androidx.webkit finds SupportLibReflectionUtil beside this file. It also
 * keeps every script the app evaluates, in order, where Robolectric keeps only the last.
 */
package org.chromium.support_lib_glue;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowEngineWebView extends ShadowWebView {
    private final List<String> scripts = new ArrayList<>();

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return ShadowEngineWebView.class.getClassLoader();
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (scripts) { scripts.add(script); }
        super.evaluateJavascript(script, callback);
    }

    /** Every script evaluated so far, oldest first. */
    public List<String> scripts() {
        synchronized (scripts) { return new ArrayList<>(scripts); }
    }
}
