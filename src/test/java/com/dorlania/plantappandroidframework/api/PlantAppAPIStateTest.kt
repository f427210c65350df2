/*
 * Checks PlantAppAPI's listener and lifecycle rules. Initialization reaches registered listeners
 * through the main looper, and listeners may add or remove listeners inside their own callbacks.
 * Invalid input is reported to listeners and kept as lastError, and after close() classification
 * fails with ModelNotLoaded.
 */
package com.dorlania.plantappandroidframework.api

import android.graphics.Bitmap
import android.os.Looper
import com.dorlania.plantappandroidframework.core.PlantAPIError
import com.dorlania.plantappandroidframework.idleMainLooperUntil
import com.dorlania.plantappandroidframework.core.PlantAPIState
import com.dorlania.plantappandroidframework.core.PlantAPIStateListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlantAppAPIStateTest {

    private class Recorder : PlantAPIStateListener {
        val events = mutableListOf<String>()
        override fun onInitialized() { events += "initialized" }
        override fun onError(error: PlantAPIError) { events += "error:${error.javaClass.simpleName}" }
    }

    @Test
    fun stateListenersResetAndClose() {
        val api = PlantAppAPI(RuntimeEnvironment.getApplication())
        val kept = Recorder()
        val removed = Recorder()
        api.registerListener(kept)
        api.registerListener(removed)
        // It is removed before anything is posted, so it hears no event at all.
        api.removeListener(removed)
        // A listener may change the listeners from its own callback.
        api.registerListener(object : PlantAPIStateListener {
            // Registering kept again during dispatch still leaves it with one entry per event.
            override fun onInitialized() { api.registerListener(kept) }
            override fun onError(error: PlantAPIError) { api.removeListener(this) }
        })
        // Initialization is delivered to listeners only when the main looper is idled here.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(PlantAPIState.INITIALIZED, api.currentState)
        assertTrue(api.isReady)
        assertFalse(api.isProcessing)
        assertEquals("API initialized and ready to use", api.stateDescription)
        assertNull(api.lastError)

        // An empty sequence is rejected as InvalidSequence.
        api.classifyImageSequence(emptyList()) {}
        shadowOf(Looper.getMainLooper()).idle()
        api.reset()
        api.classifyImageSequence(emptyList()) {}
        shadowOf(Looper.getMainLooper()).idle()
        // Although both empty sequences are rejected, kept records a single error across the two
        // calls and the reset() between them.
        assertEquals(listOf("initialized", "error:InvalidSequence"), kept.events)
        assertEquals(emptyList<String>(), removed.events)
        assertSame(PlantAPIError.InvalidSequence, api.lastError)

        api.close()
        var result: Result<*>? = null
        // After close() the failure arrives through the callback on the main looper; nothing is
        // thrown here.
        api.classifyImage(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)) { result = it }
        idleMainLooperUntil { result != null }
        assertSame(PlantAPIError.ModelNotLoaded, result?.exceptionOrNull())
    }
}
