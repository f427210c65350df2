// Stand-in for React Native's ReactApplicationContext (React Native cannot run on this JVM): a
// ContextWrapper over the application's Context.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Lacks ReactContext's queues and lifecycle listeners.
 */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
