/*
 * Hosts React Native in the app process. On creation it starts the native library loader. The
 * ReactNativeHost it creates names the JavaScript entry module and lists the packages whose native
 * modules and view managers JavaScript can reach. One host is built per application instance and
 * returned by getReactNativeHost.
 */
package com.caltelio.router;

import android.app.Activity;
import android.app.Application;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.backHome.AppReactPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.github.wumke.RNExitApp.RNExitAppPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.caltelio.router.customview.ReactViewPackage;
import com.caltelio.router.webView2.ReactWebViewPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.reactnative.httpcache.HttpCachePackage;
import com.rnfs.RNFSPackage;
import com.test.TestPackage;
import com.test.WifiPackage;

import java.util.Arrays;
import java.util.List;

import update.UpdatePage;

public class MainApplication extends Application implements ReactApplication {
    private static Activity sActivity;
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, no developer menu or packager reload is offered, and the
            // JavaScript bundle shipped with the app is what runs.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Each package adds its modules and view managers to the bridge; the two custom view
            // packages here supply CustomTextView and the web view manager.
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new RNFSPackage(),
                    new RNDeviceInfo(),
                    new HttpCachePackage(),
                    new TestPackage(),
                    new WifiPackage(),
                    new UpdatePage(),
                    new OrientationPackage(),
                    new RNFetchBlobPackage(),
                    new AppReactPackage(),
                    new ReactViewPackage(),
                    new ReactWebViewPackage(),
                    new RNExitAppPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before React Native loads any of its native libraries; false says the libraries
        // are not delivered as an exopackage.
        SoLoader.init(this, /* native exopackage */ false);
    }

    public static Activity getsActivity() {
        return sActivity;
    }
}
