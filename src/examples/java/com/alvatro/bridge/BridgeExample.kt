/*
 * Chains the bridge calls the way an app would. The plant map in classifyImage's result supplies
 * the cmsId and modelClassId that the description and reference-image calls take, and each call
 * blocks in resolve until its promise settles.
 */
package com.alvatro.bridge

import com.dorlania.plantappandroidframework.givePlaceholderVideoFrames
import com.dorlania.plantappandroidframework.resolve
import com.facebook.react.bridge.ReactApplicationContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Plays the React Native host, under Robolectric's runner, which is the Android host here:
 *
 *     mvn -q test -Dtest=BridgeExample -Dsurefire.failIfNoSpecifiedTests=false -Dimages=a.jpg,b.jpg
 *
 * It takes the module from AlvaTroPackage, initializes it, then calls the bridge methods as
 * JavaScript would for each image named, and prints what each promise resolves with.
 */
@RunWith(RobolectricTestRunner::class)
class BridgeExample {

    @Test
    fun run() {
        val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
        // The device's part: the frames of the placeholder video.
        givePlaceholderVideoFrames(context)
        val module = AlvaTroPackage().createNativeModules(context).single() as AlvaTroModule
        module.initialize()

        println("isReady() -> ${resolve { module.isReady(it) }}")
        // With no images property nothing is classified: splitting an empty string leaves one
        // blank entry, which the filter drops, so only isReady is printed.
        for (image in System.getProperty("images", "").split(',').filter { it.isNotBlank() }) {
            val uri = "file://${File(image).absolutePath}"
            val result = resolve { module.classifyImage(uri, it) } as Map<*, *>
            println("classifyImage(\"$uri\") -> $result")
            // A result without a plant map, such as a failure, skips the follow-up calls for that
            // image.
            val plant = result["plant"] as? Map<*, *> ?: continue

            val cmsId = plant["cmsId"] as Int
            println("getPlantDescription($cmsId) -> ${resolve { module.getPlantDescription(cmsId, it) }}")
            val modelClassId = plant["modelClassId"] as String
            val images = resolve { module.getReferenceImages(modelClassId, 3, it) } as List<*>
            // Each image string is shown as its first 40 characters and its length, to keep the
            // line short.
            println("getReferenceImages(\"$modelClassId\", 3) -> ${images.map { "${(it as String).take(40)}… (${it.length} chars)" }}")
        }
    }
}
