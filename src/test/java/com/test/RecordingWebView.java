/*
 * Robolectric shadow for WebView. It keeps the normal load record and also appends each loadUrl to
 * a static list, along with the view and the calling thread, so tests can check what was loaded
 * and on which thread.
 */
package com.test;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shadow that records every page a WebView is asked to load: {view, url, thread}.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<Object[]> LOADS = new ArrayList<>();

    @Override
    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        LOADS.add(new Object[]{realView, url, Thread.currentThread()});
    }
}
