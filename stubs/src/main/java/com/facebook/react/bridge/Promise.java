// Stand-in for React Native's Promise (React Native cannot run on this JVM): the host hands one to
// each bridge method and reads what it resolves with.
package com.facebook.react.bridge;

/**
 * Lacks React Native's reject methods.
 */
public interface Promise {
    void resolve(Object value);
}
