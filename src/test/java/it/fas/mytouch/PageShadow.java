package it.fas.mytouch;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView with a record of what the app shows on it: each URL loaded and each script run on the page.
 * Like a real WebView it then tells the app's WebViewClient that the page finished loading, or that a file was not found.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    @RealObject WebView realWebView;
    public static final List<String> shown = new ArrayList<>();
    public static final List<ValueCallback<String>> callbacks = new ArrayList<>();
    public static boolean echo = false;

    static synchronized void record(String line, ValueCallback<String> callback) {
        shown.add(line);
        callbacks.add(callback);
        if (echo) System.out.println("[page] " + line);
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        record("load " + url, null);
        WebViewClient client = getWebViewClient();
        if (client == null) return;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (url.startsWith("file:///") && !url.startsWith("file:///android_asset/") && !new File(url.substring(7)).exists())
                client.onReceivedError(realWebView, WebViewClient.ERROR_FILE_NOT_FOUND, "net::ERR_FILE_NOT_FOUND", url);
            else
                client.onPageFinished(realWebView, url);
        });
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        record(script, callback);
    }

    /** The first line shown from index from on that contains text, or null. */
    public static synchronized String find(String text, int from) {
        for (int i = from; i < shown.size(); i++) if (shown.get(i).contains(text)) return shown.get(i);
        return null;
    }
}
