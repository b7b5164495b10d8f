/*
 * Plugs the CustomTextView component into React Native: each time the bridge collects view
 * managers it receives a fresh TextViewManager, and it collects no native modules from here.
 */
package com.caltelio.router.customview;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactViewPackage implements ReactPackage {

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
        // A new manager per call, so each bridge gets its own TextViewManager and popup state.
        viewManagers.add(new TextViewManager());
        return viewManagers;
    }

}
