// Stand-in for React Native's ReactContextBaseJavaModule (React Native cannot run on this JVM).
package com.facebook.react.bridge;

/**
 * Lacks getCurrentActivity and other BaseJavaModule members.
 */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return reactApplicationContext;
    }

    @Override
    public void initialize() {}
}
