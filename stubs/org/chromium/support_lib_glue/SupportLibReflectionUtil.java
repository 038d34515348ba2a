/*
 * Stand-in for the WebView engine's support-library glue (the engine side of androidx.webkit).
 * androidx.webkit loads this class from the WebView class loader and asks it for the provider
 * factory. It reports the features WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT, keeps the web
 * message listeners and document-start scripts each WebView registers, and lets a caller post a
 * message to a listener as a page would, collecting what the app replies.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, Map<String, InvocationHandler>> LISTENERS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final Map<WebView, List<String>> START_SCRIPTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return handler((method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[]{"WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT:1"};
                case "createWebView":
                    return provider((WebView) args[0]);
                default:
                    return null;
            }
        });
    }

    private static InvocationHandler provider(WebView view) {
        return handler((method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    LISTENERS.computeIfAbsent(view, key -> new LinkedHashMap<>())
                            .put((String) args[0], (InvocationHandler) args[2]);
                    return null;
                case "removeWebMessageListener":
                    listeners(view).remove((String) args[0]);
                    return null;
                case "addDocumentStartJavaScript":
                    START_SCRIPTS.computeIfAbsent(view, key -> new ArrayList<>()).add((String) args[0]);
                    return handler((m, a) -> null);
                default:
                    return null;
            }
        });
    }

    /** The names of the web message listeners registered on this WebView. */
    public static Map<String, InvocationHandler> listeners(WebView view) {
        Map<String, InvocationHandler> found = LISTENERS.get(view);
        return found == null ? new LinkedHashMap<>() : found;
    }

    public static List<String> documentStartScripts(WebView view) {
        List<String> found = START_SCRIPTS.get(view);
        return found == null ? new ArrayList<>() : found;
    }

    /**
     * Posts a string message to the named listener from the main frame of the view's current
     * document, as the page does. Replies the app sends through the proxy land in the list.
     */
    public static List<String> postMessage(WebView view, String name, String data) {
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        InvocationHandler listener = listeners(view).get(name);
        if (listener == null) throw new IllegalStateException("no web message listener " + name);
        InvocationHandler message = handler((method, args) ->
                "getData".equals(method.getName()) ? data
                        : "getPorts".equals(method.getName()) ? new InvocationHandler[0] : null);
        Object[] peer = new Object[1];
        InvocationHandler reply = handler((method, args) -> {
            if ("postMessage".equals(method.getName())) replies.add((String) args[0]);
            if ("getOrCreatePeer".equals(method.getName())) {
                if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                return peer[0];
            }
            return null;
        });
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessageListenerBoundaryInterface.class, listener)
                .onPostMessage(view, message, Uri.parse("file://"), true, reply);
        return replies;
    }

    private interface Call {
        Object invoke(Method method, Object[] args) throws Exception;
    }

    private static InvocationHandler handler(Call call) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return "engine-stand-in";
                default: return call.invoke(method, args == null ? new Object[0] : args);
            }
        };
    }
}
