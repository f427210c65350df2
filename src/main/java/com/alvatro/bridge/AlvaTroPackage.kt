/*
 * Each call builds a new AlvaTroModule on the given context as the list's only entry, which
 * callers take back with single().
 */
package com.alvatro.bridge

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Hands the React Native host the AlvaTroBridge native module.
 */
class AlvaTroPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(AlvaTroModule(reactContext))
}
