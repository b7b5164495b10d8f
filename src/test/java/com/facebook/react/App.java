/*
 * Test harness that starts the real application and activity under Robolectric and does the
 * bridge's work without native code. A ReactApplicationContext is wired to a proxy
 * CatalystInstance whose JS module records every emitted event. Every package from
 * MainApplication's host then builds its modules and view managers into maps keyed by name. The
 * helpers build views, poll the recorded events, and turn promises into Result objects that are
 * polled until settled. Build an App before calling app(), module or createView.
 */
package com.facebook.react;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.content.FileProvider;

import com.caltelio.router.MainActivity;
import com.caltelio.router.MainApplication;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts the app under Robolectric and does the bridge's part: every package of MainApplication's
 * host builds its modules and view managers on a context whose JS events are recorded.
 */
public class App {
    public final MainActivity activity;
    public final ReactApplicationContext context;
    /**
     * LinkedHashMap keeps the order of the packages. A later module with a name already in the map
     * replaces the earlier one.
     */
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();
    public final Map<String, ViewManager> viewManagers = new LinkedHashMap<>();
    /** Events emitted through RCTDeviceEventEmitter: {name, data}. */
    public final List<Object[]> events = new ArrayList<>();

    public App() {
        // SoLoader.init can't load native code here; test mode skips it.
        SoLoader.setInTestMode();
        // FileProvider keeps the roots it read in a static map; each test has its own data folder.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Fails the test at once if the field cannot be reached.
            throw new AssertionError(e);
        }
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // setup runs the activity through create, start and resume, so MainActivity.onCreate has
        // already stored the static handle.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        context = new ReactApplicationContext(app);
        // One proxy records the arguments of every call made on it. For emit, that gives the entry
        // {eventName, data}.
        final Object emitter = proxy(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (p, m, a) -> {
            // Locked because download threads emit while the test thread reads.
            synchronized (events) {
                events.add(a);
            }
            return null;
        });
        // Only getJSModule and getReactQueueConfiguration return objects. Every JS module class
        // gets the same recording emitter. All other calls return false, 0 or null through zero.
        context.initializeWithInstance(proxy(CatalystInstance.class, (p, m, a) ->
                m.getName().equals("getJSModule") ? emitter
                        : m.getName().equals("getReactQueueConfiguration") ? proxy(ReactQueueConfiguration.class, null)
                        : zero(m.getReturnType())));
        // getPackages is the list MainApplication supplies, so the tests see exactly what the app
        // registers.
        for (ReactPackage pkg : app.getReactNativeHost().getPackages()) {
            for (NativeModule module : pkg.createNativeModules(context)) {
                modules.put(module.getName(), module);
            }
            for (ViewManager manager : pkg.createViewManagers(context)) {
                viewManagers.put(manager.getName(), manager);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T module(String name) {
        return (T) modules.get(name);
    }

    @SuppressWarnings("unchecked")
    public <T> T createView(String manager) {
        // Views get a ThemedReactContext over the harness context and the real activity. An
        // unknown manager name throws NullPointerException.
        return (T) viewManagers.get(manager).createView(new ThemedReactContext(context, activity), null);
    }

    /** The first event of that name whose data contains part, waited for up to 10 s. */
    public String awaitEvent(String name, String part) throws InterruptedException {
        // 1000 tries of 10 ms make the 10 s limit. The whole list is scanned each time, so an
        // event emitted before the call also counts.
        for (int i = 0; i < 1000; i++) {
            synchronized (events) {
                for (Object[] e : events) {
                    // data is compared through String.valueOf, so a null payload is matched as the
                    // text "null".
                    if (e[0].equals(name) && String.valueOf(e[1]).contains(part)) {
                        return (String) e[1];
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no event " + name + " with " + part + " in " + eventNames());
    }

    public List<String> eventNames() {
        List<String> names = new ArrayList<>();
        synchronized (events) {
            for (Object[] e : events) {
                names.add(e[0] + " " + e[1]);
            }
        }
        return names;
    }

    /** What a module gave its promise: resolve's value, or reject's first argument. */
    public static class Result {
        public volatile boolean done;
        public volatile boolean rejected;
        public volatile Object value;

        /**
         * Polls done every 10 ms for about 10 s, then fails if it is still unsettled. The volatile
         * fields make a settle from another thread visible here.
         */
        public Object await() throws InterruptedException {
            for (int i = 0; i < 1000 && !done; i++) {
                Thread.sleep(10);
            }
            assertTrue("promise settled", done);
            return value;
        }

        public Object resolved() throws InterruptedException {
            Object v = await();
            // The rejection value goes into the failure message.
            assertTrue("resolved, not rejected with " + v, !rejected);
            return v;
        }
    }

    /**
     * Any Promise method settles the Result once. reject marks it rejected, any other method
     * counts as a resolve, and only the first argument is kept.
     */
    public static Promise promise(final Result result) {
        return proxy(Promise.class, (p, m, a) -> {
            // The first call wins. done is written last, so a thread that sees done also sees
            // value and rejected.
            if (!result.done) {
                result.rejected = m.getName().equals("reject");
                result.value = a[0];
                result.done = true;
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<?> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(App.class.getClassLoader(), new Class<?>[]{type},
                handler != null ? handler : (p, m, a) -> zero(m.getReturnType()));
    }

    /**
     * A proxy must return a non-null box for a primitive return type, or the call throws
     * NullPointerException. Only boolean, long and int are covered; every other type gets null.
     */
    private static Object zero(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
    }

    public static Context app() {
        // The application Robolectric created. Tests build an App first so that the application is
        // set up.
        return RuntimeEnvironment.getApplication();
    }
}
