package com.dorlania.plantappandroidframework

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds: listener callbacks and completions are posted there. */
fun idleMainLooperUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    } while (!done() && System.currentTimeMillis() < deadline)
    shadowOf(Looper.getMainLooper()).idle()
}
