package com.e1c.mobile;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web control of the engine: owns its WebView and reports each finished page once.
 */
public class UIWeb {

    public final long nativeHandle;
    public final WebView webView;
    /** Set once the current page was reported; a new page clears it. */
    public boolean pageFinishedHandled;

    public UIWeb(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        webView = new WebView(App.sActivity);
        webView.setWebChromeClient(new WebPageProgressClient(this));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                pageFinishedHandled = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                handlePageFinished(url);
            }
        });
    }

    public void handlePageFinished(String url) {
        if (pageFinishedHandled)
            return;
        pageFinishedHandled = true;
        NativeOnPageFinished(nativeHandle, url);
    }

    private static native void NativeOnPageFinished(long nativeHandle, String url);
}
