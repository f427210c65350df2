// Stand-in for React Native's NativeModule (React Native cannot run on this JVM).
package com.facebook.react.bridge;

/**
 * Lacks React Native's invalidate method.
 */
public interface NativeModule {
    String getName();

    void initialize();
}
