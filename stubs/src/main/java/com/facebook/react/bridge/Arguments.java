// Stand-in for React Native's Arguments (React Native cannot run on this JVM): maps and arrays
// are plain Java collections.
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {}

    /**
     * React Native returns a WritableNativeMap instead.
     */
    public static WritableMap createMap() {
        return new WritableMap();
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }
}
