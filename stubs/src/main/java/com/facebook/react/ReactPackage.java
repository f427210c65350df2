// Stand-in for React Native's ReactPackage (React Native cannot run on this JVM): the host takes
// the native modules from it.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.List;

/**
 * Lacks React Native's createViewManagers method.
 */
public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
