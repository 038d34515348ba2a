/*
 * Allows at most one automatic WebView reload per minute; markReload lets a manual reload restart
 * that window.
 */
package com.ralbenix.longmini;

final class WebViewRecovery {
    private static final long RELOAD_INTERVAL_MS = 60_000;
    private long lastReload = -1;

    boolean tryAutomaticReload(long now) {
        if (lastReload >= 0 && now - lastReload < RELOAD_INTERVAL_MS) return false;
        markReload(now);
        return true;
    }

    void markReload(long now) {
        lastReload = now;
    }
}
