/*
 * Registers the React Native Firebase Storage native module with the React bridge. It adds no view
 * managers.
 */
package app.storage;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import io.invertase.firebase.storage.ReactNativeFirebaseStorageModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactStoragePackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        // A new module instance is created on every call, bound to the given application context.
        List modules = new ArrayList<>();
        modules.add(new ReactNativeFirebaseStorageModule(reactContext));
        return modules;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        // Storage exposes no UI components, so an empty list is returned.
        return Collections.emptyList();
    }
}
