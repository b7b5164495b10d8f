/*
 * Plugs the WebViewManager from this package into React Native: each time the bridge collects view
 * managers it gets a fresh instance, and it collects no native modules from here.
 */
package com.caltelio.router.webView2;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactWebViewPackage implements ReactPackage {

    // view task: AndroidView  manipulate
    private final static String HANDLE_METHOD_NAME = "handleTask";
    private final static int HANDLE_METHOD_ID = 1;

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        //native  modules
        List<NativeModule> modules = new ArrayList<>();
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        //page compose
        List<ViewManager> viewManagers = new ArrayList<>();
        // A new manager per call, so each bridge gets its own WebViewManager instance.
        viewManagers.add(new WebViewManager());
        return viewManagers;
    }

}
