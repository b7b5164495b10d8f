/*
 * Robolectric tests for the custom views and system hooks. The two view managers are driven
 * through updateProperties, the same path the bridge uses. The broadcast receiver gets real system
 * broadcasts delivered on the main looper. WifiAction is compared with the application's own
 * system service. The RecordingWebView shadow is active for the whole class, so the page loads
 * made by WebView2 can be inspected.
 */
package com.caltelio.router.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.App;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.test.MyBroadcastReceiver;
import com.test.RecordingWebView;
import com.test.WebView2;
import com.test.WifiAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The view managers CustomTextView and WebView2, MyBroadcastReceiver and WifiAction.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@Config(shadows = RecordingWebView.class)
public class ViewsTest {

    /**
     * Builds a ReactStylesDiffMap from alternating keys and values and applies it with the named
     * manager's updateProperties.
     */
    static void setProps(App app, String manager, Object view, Object... props) {
        app.viewManagers.get(manager).updateProperties((android.view.View) view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
    }

    @Test
    public void customTextViewShowsThePopupAndClosesIt() {
        App app = new App();
        TextView view = app.createView("CustomTextView");
        TextViewManager manager = (TextViewManager) app.viewManagers.get("CustomTextView");
        Point screen = new Point();
        // The screen height is needed because the expected popup height is scaled by it.
        app.activity.getWindowManager().getDefaultDisplay().getSize(screen);
        // The two window flags are checked together. Masking with this value reads only those bits
        // of the activity window's flags.
        int translucent = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

        setProps(app, "CustomTextView", view, "playerUrl", "rtmp://a/live");
        setProps(app, "CustomTextView", view, "height", 300);
        // After height is set, the manager's popup window is showing.
        assertTrue(manager.window.isShowing());
        // The expected height is the prop scaled by 4.1 / 2560 of the screen height. On a
        // 2560-pixel-high screen, 300 gives 1230.
        assertEquals((int) (300 * 4.1f / 2560 * screen.y), manager.window.getHeight());
        assertEquals("rtmp://a/live", view.getText().toString());
        // While the popup shows, both translucent flags are set on the activity window.
        assertEquals(translucent, app.activity.getWindow().getAttributes().flags & translucent);

        // A playerClose value of 1 hides the popup.
        setProps(app, "CustomTextView", view, "playerClose", "1");
        assertFalse(manager.window.isShowing());
        // Closing the popup clears both flags again.
        assertEquals(0, app.activity.getWindow().getAttributes().flags & translucent);
    }

    @Test
    public void webView2InjectsTheConfiguredFilesIntoMatchingPages() {
        App app = new App();
        WebView2 view = app.createView("WebView2");
        setProps(app, "WebView2", view, "url", "https://a.com/page", "jsonConfig",
                "[{\"regexpDomain\":\"https://a\\\\.com/.*\",\"links\":[\"https://a.com/s.css\"],\"scripts\":[\"https://a.com/s.js\"]}]");
        // The url prop loads straight away through loadUrl.
        assertEquals("https://a.com/page", shadowOf(view).getLastLoadedUrl());

        List<String> loads = new ArrayList<>();
        // LOADS is static and shared by every shadowed WebView, so it is cleared before each page
        // event.
        RecordingWebView.LOADS.clear();
        // Calls the view's own WebViewClient directly, as a finished page load would, then
        // collects the javascript: URLs it loaded.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://a.com/page");
        for (Object[] load : RecordingWebView.LOADS) {
            loads.add((String) load[1]);
        }
        // Each configured stylesheet and script becomes its own javascript: call to a page helper.
        assertTrue(loads.contains("javascript:_addLinkElement('https://a.com/s.css');"));
        assertTrue(loads.contains("javascript:_addScriptElement('https://a.com/s.js');"));

        RecordingWebView.LOADS.clear();
        // A page outside the pattern must get none of the configured files. Other loads on that
        // page are allowed.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://b.com/page");
        for (Object[] load : RecordingWebView.LOADS) {
            assertFalse(((String) load[1]).contains("https://a.com/s."));
        }
    }

    @Test
    public void broadcastReceiverReportsScreenStatesUntilEndObserver() {
        // Building App starts the application whose context the receiver registers on.
        new App();
        List<String> calls = new ArrayList<>();
        MyBroadcastReceiver receiver = new MyBroadcastReceiver(App.app());
        // A dynamic proxy stands in for the listener and records only method names, in call order.
        receiver.startObserver((MyBroadcastReceiver.ScreenStateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MyBroadcastReceiver.ScreenStateListener.class}, (p, m, a) -> calls.add(m.getName())));
        // The home key arrives as CLOSE_SYSTEM_DIALOGS with the reason homekey.
        Intent[] intents = {new Intent(Intent.ACTION_SCREEN_OFF), new Intent(Intent.ACTION_SCREEN_ON),
                new Intent(Intent.ACTION_USER_PRESENT),
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey")};
        for (Intent intent : intents) {
            App.app().sendBroadcast(intent);
        }
        // Broadcasts are delivered on the main looper, so it has to be idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // There is one more call than there are intents. The first onScreenOn comes before any
        // broadcast, and the four intents then map in order.
        assertEquals(Arrays.asList("onScreenOn", "onScreenOff", "onScreenOn", "onUserPresent", "onHomePressed"), calls);

        receiver.endObserver();
        App.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Still five calls: after endObserver, the broadcast reaches no listener.
        assertEquals(5, calls.size());
    }

    @Test
    public void wifiActionGivesTheWifiManager() {
        new App();
        // WifiAction must return the same WifiManager instance that the application context
        // returns.
        assertSame(App.app().getSystemService(Context.WIFI_SERVICE), new WifiAction().getWifiManager());
    }
}
