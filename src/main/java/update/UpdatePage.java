/*
 * Builds two native modules on every call, Update and NewUpdateModule, both on the context passed
 * in, and no view managers. StartTest expects both names among the registered modules.
 */
package update;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

import telneBex.newUpdate.NewUpdateModule;

/**
 * Registers the Update and NewUpdateModule native modules.
 */
public class UpdatePage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new Update(reactContext));
        modules.add(new NewUpdateModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return new ArrayList<>();
    }
}
