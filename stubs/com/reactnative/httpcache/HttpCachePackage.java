package com.reactnative.httpcache;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.test.TestModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the http-cache package, which no registry serves under this name. Its one module,
 * RCTHttpCache, offers the cache calls of TestModule (getHttpCacheSize, clearCache,
 * getImageCacheSize, clearImageCache).
 */
public class HttpCachePackage implements ReactPackage {

    public static class HttpCacheModule extends TestModule {
        public HttpCacheModule(ReactApplicationContext reactContext) {
            super(reactContext);
        }

        @Override
        public String getName() {
            return "RCTHttpCache";
        }
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new HttpCacheModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
