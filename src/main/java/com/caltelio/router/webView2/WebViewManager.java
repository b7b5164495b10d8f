/*
 * Connects the JavaScript props of a WebView2 element to a com.test.WebView2. Each view is built
 * on the themed context. The url prop is passed to loadUrl, and the jsonConfig string goes to the
 * view unparsed, which parses it itself.
 */
package com.caltelio.router.webView2;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.test.WebView2;

/**
 * View manager exposed to JavaScript as "WebView2": a com.test.WebView2 with the props url and
 * jsonConfig (the stylesheets and scripts to inject, see WebView2.setJsonConfig).
 */
public class WebViewManager extends SimpleViewManager<WebView2> {

    @Override
    public String getName() {
        return "WebView2";
    }

    @Override
    protected WebView2 createViewInstance(ThemedReactContext reactContext) {
        return new WebView2(reactContext);
    }

    @ReactProp(name = "url")
    public void setUrl(WebView2 view, String url) {
        // The page is loaded again every time React sets this prop.
        view.loadUrl(url);
    }

    @ReactProp(name = "jsonConfig")
    public void setJsonConfig(WebView2 view, String jsonConfig) {
        view.setJsonConfig(jsonConfig);
    }
}
