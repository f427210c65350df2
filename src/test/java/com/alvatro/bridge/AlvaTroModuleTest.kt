/*
 * Drives the bridge module through its promises alone. A solid green PNG in the cache directory is
 * classified as the snake plant, and that plant's cmsId then fetches its description. A second
 * call made during the first, and a missing file, each resolve to a failure map instead of
 * rejecting.
 */
package com.alvatro.bridge

import android.graphics.Bitmap
import android.graphics.Color
import com.dorlania.plantappandroidframework.idleMainLooperUntil
import com.dorlania.plantappandroidframework.resolve
import com.dorlania.plantappandroidframework.solidBitmap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import java.util.concurrent.CompletableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlvaTroModuleTest {

    @Test
    fun bridgeClassifiesAPhotoAndDescribesThePlant() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        val module = AlvaTroPackage().createNativeModules(context).single() as AlvaTroModule
        module.initialize()
        val photo = File(context.cacheDir, "leaf.png")
        // PNG is lossless, so the uniform green reaches the classifier unchanged when it is loaded
        // back from the URI.
        photo.outputStream().use { solidBitmap(Color.rgb(30, 200, 60)).compress(Bitmap.CompressFormat.PNG, 100, it) }

        val first = CompletableFuture<Any?>()
        // This promise is left pending and nothing idles the main looper before the next call, so
        // the first classification is still running when the second call arrives.
        module.classifyImage("file://${photo.path}", Promise { first.complete(it) })
        assertEquals(
            mapOf("success" to false, "error" to "Another operation is currently in progress"),
            resolve { module.classifyImage("file://${photo.path}", it) }
        )
        // The first promise may already have resolved while resolve() idled the looper; this only
        // waits if it has not.
        idleMainLooperUntil { first.isDone }
        val result = first.getNow(null) as Map<*, *>
        assertEquals(true, result["success"])
        assertEquals(false, result["isLowConfidence"])
        val plant = result["plant"] as Map<*, *>
        assertEquals(listOf("Snake plant", "snake plant, Dracaena trifasciata", "1", 102),
            listOf(plant["name"], plant["scientificName"], plant["modelClassId"], plant["cmsId"]))
        assertEquals(1, (result["metadata"] as Map<*, *>)["imageCount"])

        val description = resolve { module.getPlantDescription(102, it) } as Map<*, *>
        assertEquals("Snake Plant", description["name"])
        assertEquals(true, description["poisonousToAnimals"])
        assertEquals(7, (description["data"] as List<*>).size)
        assertEquals("Why are the leaves soft?", ((description["faq"] as List<*>)[0] as Map<*, *>)["question"])
        // An unknown cmsId resolves to null, not to an error map.
        assertNull(resolve { module.getPlantDescription(999, it) })

        assertEquals(
            mapOf("success" to false, "error" to "Failed to load image from URI: file:///no/such/photo.jpg"),
            resolve { module.classifyImage("file:///no/such/photo.jpg", it) }
        )
    }
}
