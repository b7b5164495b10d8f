/*
 * Smoke test of app start-up. Building App starts MainApplication and MainActivity under
 * Robolectric and runs every package's factories. The test then checks the static activity handle
 * and that all the expected module and view-manager names were registered, printing what was
 * found.
 */
package com.caltelio.router;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import java.util.Arrays;

/**
 * The app's start: MainApplication and MainActivity, then every package of the host builds its
 * modules and view managers, whose names are printed.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class StartTest {

    @Test
    public void appStartsAndPackagesBuildModulesAndViewManagers() {
        App app = new App();
        // MainActivity.onCreate stores itself in a static field, so the handle must be the very
        // activity that App built.
        assertSame(app.activity, MainActivity.getMainActivity());
        System.out.println("Native modules: " + app.modules.keySet());
        System.out.println("View managers: " + app.viewManagers.keySet());
        // containsAll allows extra modules. Only these names must be present, including
        // RCTHttpCache, which none of the packages shown here registers.
        assertTrue(app.modules.keySet().containsAll(Arrays.asList(
                "XxcTest", "Update", "NewUpdateModule", "ShareImage", "RCTHttpCache")));
        assertTrue(app.viewManagers.keySet().containsAll(Arrays.asList("CustomTextView", "WebView2")));
    }
}
