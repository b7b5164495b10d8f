/*
 * A WebView that injects stylesheets and scripts into finished pages according to a JSON
 * configuration. Every constructor installs the same WebViewClient through init. setJsonConfig
 * parses a JSON array of entries, each with a regexpDomain pattern and optional links and scripts
 * arrays. onPageFinished applies every entry whose pattern matches the loaded URL.
 */
package com.test;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.regex.Pattern;

public class WebView2 extends WebView {

    String jsonConfig = "[]";
    // matches the default "[]" config until setJsonConfig is called
    JsonArray jsonElements = new JsonArray();
    public WebView2(Context context) {
        super(context);
        init();
    }

    public WebView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WebView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public WebView2(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WebView2(Context context, AttributeSet attrs, int defStyleRes, boolean privateBrowsing) {
        super(context, attrs, defStyleRes, privateBrowsing);
        init();
    }

    public void setJsonConfig(String config) {
        jsonConfig = config;
        // The text must be a JSON array; Gson throws on malformed input, and jsonElements then
        // keeps its earlier array.
        jsonElements = new Gson().fromJson(jsonConfig, JsonArray.class);
    }

    public void init() {
        setWebViewClient(new WebViewClient() {

            // A URL that fails the prefix and suffix test returns false, so the WebView loads it
            // itself; the rest go to the base client.
            @Override
            @TargetApi(21)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                boolean show = url.startsWith("https://") || url.endsWith("http://") || url.endsWith("ftp://");
                if (!show) {
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            // Variant for platforms before API 21, applying the same test to the URL string.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean show = url.startsWith("https://") || url.endsWith("http://") || url.endsWith("ftp://");
                if (!show) {
                    return false;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The two page functions are defined first because the injection calls below call
                // them by name; each adds a link or script element to the document head.
                view.loadUrl("javascript:function _addLinkElement(url){\n" +
                        "\tvar link = document.createElement(\"link\");\n" +
                        "\tlink.href= url;\n" +
                        "\tlink.rel = 'stylesheet';\n" +
                        "\tdocument.head.append(link);\n" +
                        "};");
                view.loadUrl("javascript:function _addScriptElement(url){\n" +
                        "\tvar script = document.createElement(\"script\");\n" +
                        "\tscript.src= url;\n" +
                        "\tdocument.head.append(script);\n" +
                        "};");

                for (JsonElement element: jsonElements) {
                    JsonObject regexpConfig = element.getAsJsonObject();
                    String regexpDomain = regexpConfig.get("regexpDomain").getAsString();
                    boolean match = Pattern.matches(regexpDomain, url);
                    if (!match) {
                        continue;
                    }
                    if (regexpConfig.get("links") != null) {
                        JsonArray links = regexpConfig.get("links").getAsJsonArray();
                        for (JsonElement link: links) {
                            // Each value is placed between single quotes as written, so it must
                            // not contain one itself. A matching entry adds its links, then its
                            // scripts, in list order.
                            view.loadUrl("javascript:_addLinkElement('" + link.getAsString() + "');");
                        }
                    }

                    if (regexpConfig.get("scripts") != null) {
                        JsonArray scripts = regexpConfig.get("scripts").getAsJsonArray();
                        for (JsonElement script: scripts) {
                            view.loadUrl("javascript:_addScriptElement('" + script.getAsString() + "');");
                        }
                    }
                }
            }
        });
    }


}
