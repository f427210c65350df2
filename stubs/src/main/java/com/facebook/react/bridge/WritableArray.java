// Stand-in for React Native's WritableArray (React Native cannot run on this JVM): an ArrayList.
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Only pushMap and pushString exist here.
 */
public class WritableArray extends ArrayList<Object> {
    public void pushMap(WritableMap value) {
        add(value);
    }

    public void pushString(String value) {
        add(value);
    }
}
