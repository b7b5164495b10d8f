package com.reactnative.httpcache;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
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

    /**
     * The bridge finds a module's methods among those its own class declares, so each call is
     * declared here and handed on to TestModule.
     */
    public static class HttpCacheModule extends ReactContextBaseJavaModule {
        private final TestModule cache;

        public HttpCacheModule(ReactApplicationContext reactContext) {
            super(reactContext);
            cache = new TestModule(reactContext);
        }

        @Override
        public String getName() {
            return "RCTHttpCache";
        }

        @ReactMethod
        public void getHttpCacheSize(Promise promise) {
            cache.getHttpCacheSize(promise);
        }

        @ReactMethod
        public void clearCache(Promise promise) {
            cache.clearCache(promise);
        }

        @ReactMethod
        public void getImageCacheSize(Promise promise) {
            cache.getImageCacheSize(promise);
        }

        @ReactMethod
        public void clearImageCache(Promise promise) {
            cache.clearImageCache(promise);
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
