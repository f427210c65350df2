/*
 * Bridges a plant classification SDK to React Native, turning its callbacks and objects into
 * promise results built from Arguments maps and arrays. initialize creates the API and registers
 * this module as its state listener. classifyImage loads a bitmap and starts classification, the
 * listener callbacks store a result, a low-confidence flag or an error in the shared pending
 * fields, and onStateChanged resolves the one pending promise when the state becomes READY again.
 * No shown path rejects a promise: failures resolve with a success-false map, null or an empty
 * array. The description and reference-image methods convert SDK data, with images encoded as JPEG
 * data URIs on a separate thread.
 */
package com.alvatro.bridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import com.dorlania.plantappandroidframework.api.PlantAppAPI
import com.dorlania.plantappandroidframework.core.PlantAPIError
import com.dorlania.plantappandroidframework.core.PlantAPIState
import com.dorlania.plantappandroidframework.core.PlantAPIStateListener
import com.dorlania.plantappandroidframework.models.PlantDetectionResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Native module that bridges PlantAppAndroidFramework SDK to React Native.
 */
class AlvaTroModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), PlantAPIStateListener {

    /**
     * These fields carry one classification at a time from classifyImage to the listener
     * callbacks. A second call before READY is refused as busy and keeps pendingPromise.
     */
    private var plantAPI: PlantAppAPI? = null
    private var pendingPromise: Promise? = null
    private var pendingDetectionResult: PlantDetectionResult? = null
    private var pendingError: PlantAPIError? = null
    /**
     * Only sets the isLowConfidence flag in the success map; onLowConfidenceDetected does not
     * store its result, so a success answer still depends on onPlantDetectionCompleted having run.
     */
    private var isLowConfidence: Boolean = false

    /**
     * JavaScript looks the module up under this name, as NativeModules.AlvaTroBridge.
     */
    override fun getName(): String = "AlvaTroBridge"

    override fun initialize() {
        super.initialize()

        try {
            // Registering this module as listener is what routes classification outcomes into
            // onStateChanged and the detection callbacks. If the constructor throws, every bridge
            // method sees the null plantAPI, and isReady answers false.
            plantAPI = PlantAppAPI(reactApplicationContext).also {
                it.registerListener(this)
            }
        } catch (e: Exception) {
            // Initialization failed - plantAPI stays null
        }
    }

    /**
     * Classify an image and return the result.
     */
    @ReactMethod
    fun classifyImage(imageUri: String, promise: Promise) {
        val api = plantAPI
        if (api == null) {
            val errorResult = Arguments.createMap().apply {
                putBoolean("success", false)
                putString("error", "SDK not initialized")
            }
            promise.resolve(errorResult)
            return
        }

        // A non-null pendingPromise is the only marker of a classification in flight, so a second
        // call gets the busy message and the first caller's promise is left untouched.
        if (pendingPromise != null) {
            val errorResult = Arguments.createMap().apply {
                putBoolean("success", false)
                putString("error", PlantAPIError.OperationInProgress.getLocalizedDescription())
            }
            promise.resolve(errorResult)
            return
        }

        // loadBitmap returns null both for unreadable paths and for data BitmapFactory cannot
        // decode, so both end in the load-failure message.
        val bitmap = loadBitmap(imageUri)
        if (bitmap == null) {
            val errorResult = Arguments.createMap().apply {
                putBoolean("success", false)
                putString("error", "Failed to load image from URI: $imageUri")
            }
            promise.resolve(errorResult)
            return
        }

        // Store promise and classify
        pendingPromise = promise
        // Clearing leftovers from an earlier run keeps a stale result or error from being reported
        // for this image.
        pendingDetectionResult = null
        pendingError = null
        isLowConfidence = false

        // The completion lambda is ignored; the answer is built only from what the listener
        // callbacks store.
        api.classifyImage(bitmap) { _ -> }

        // The promise is resolved in onStateChanged once the API is READY again,
        // using what the listener callbacks stored:
        // 1. onPlantDetectionCompleted (success)
        // 2. onLowConfidenceDetected (success but low confidence)
        // 3. onError (failure)
    }

    /**
     * Plant API state listener callbacks
     */
    override fun onStateChanged(from: PlantAPIState, to: PlantAPIState) {
        if (to == PlantAPIState.READY) {
            // State changes while nothing is pending do nothing here.
            pendingPromise?.let { promise ->
                when {
                    // A stored detection result takes precedence over a stored error, so an
                    // onError that arrives alongside a result is not reported.
                    pendingDetectionResult != null -> {
                        val result = pendingDetectionResult!!
                        val plant = result.plant

                        val plantMap = Arguments.createMap().apply {
                            putString("name", plant.name)
                            putString("scientificName", plant.scientificName)
                            putDouble("confidence", plant.confidence)
                            // Missing optional fields get fallbacks, so JavaScript sees
                            // modelClassId "" and cmsId 0 instead of null.
                            putString("modelClassId", plant.modelClassId ?: "")
                            putInt("cmsId", plant.cmsId ?: 0)
                        }

                        val metadataMap = Arguments.createMap().apply {
                            putDouble("processingTime", result.metadata.processingTime)
                            putString("modelVersion", result.metadata.modelVersion)
                            putInt("imageCount", result.metadata.imageCount)
                        }

                        val successResult = Arguments.createMap().apply {
                            putBoolean("success", true)
                            putMap("plant", plantMap)
                            putMap("metadata", metadataMap)
                            putBoolean("isLowConfidence", isLowConfidence)
                        }

                        promise.resolve(successResult)
                    }
                    pendingError != null -> {
                        val errorResult = Arguments.createMap().apply {
                            putBoolean("success", false)
                            putString("error", pendingError?.getLocalizedDescription() ?: "Classification failed")
                        }
                        promise.resolve(errorResult)
                    }
                }

                // Clean up after resolving
                pendingPromise = null
                pendingDetectionResult = null
                pendingError = null
                isLowConfidence = false
            }
        }
    }

    override fun onPlantDetectionCompleted(result: PlantDetectionResult) {
        // Store the result - promise will be resolved in onStateChanged when READY
        pendingDetectionResult = result
    }
    /**
     * The result, confidence and message arguments are not used here.
     */
    override fun onLowConfidenceDetected(result: PlantDetectionResult, confidence: Double, message: String) {
        // Mark as low confidence but still success
        isLowConfidence = true
        // Promise will be resolved in onStateChanged when READY
    }
    override fun onError(error: PlantAPIError) {
        // Store the error - promise will be resolved in onStateChanged when READY
        pendingError = error
    }

    /**
     * Get plant description for species info.
     */
    @ReactMethod
    fun getPlantDescription(cmsId: Int, promise: Promise) {
        val api = plantAPI
        if (api == null) {
            promise.resolve(null)
            return
        }

        // JavaScript receives null both when the SDK is missing and when no description exists for
        // this cmsId.
        val description = api.getPlantDescription(cmsId)
        if (description == null) {
            promise.resolve(null)
            return
        }

        // Convert descriptions array
        val descriptionsArray = Arguments.createArray()
        description.descriptions.forEach { desc ->
            descriptionsArray.pushMap(Arguments.createMap().apply {
                putInt("id", desc.id)
                putString("title", desc.title)
                putString("description", desc.description)
                putString("name", desc.name)
            })
        }

        // Convert FAQ array
        val faqArray = Arguments.createArray()
        // A null FAQ list yields an empty faq array, so the key is always present in the result
        // map.
        description.faq?.forEach { faq ->
            faqArray.pushMap(Arguments.createMap().apply {
                putInt("id", faq.id)
                putString("question", faq.question)
                putString("description", faq.description)
            })
        }

        val result = Arguments.createMap().apply {
            putInt("id", description.cmsId)
            putString("name", description.name)
            putString("botanicalName", description.botanicalName)
            // Missing poison flags are reported as false.
            putBoolean("poisonousToHumans", description.poisonousToHumans ?: false)
            putBoolean("poisonousToAnimals", description.poisonousToAnimals ?: false)
            putArray("data", descriptionsArray)
            putArray("faq", faqArray)
        }

        promise.resolve(result)
    }

    /**
     * Get local reference images from the archive as base64 JPEG data URIs.
     */
    @ReactMethod
    fun getReferenceImages(modelClassId: String, maxImages: Int, promise: Promise) {
        val api = plantAPI
        if (api == null) {
            promise.resolve(Arguments.createArray())
            return
        }

        // Run image loading on a background thread
        Thread {
            try {
                val bitmaps = api.imageArchive.getImagesById(modelClassId, maxImages)
                val array = Arguments.createArray()

                // Images that fail to encode are skipped, so the array can hold fewer entries than
                // the archive returned.
                bitmaps.forEach { bitmap ->
                    bitmapToBase64(bitmap)?.let { base64 ->
                        array.pushString("data:image/jpeg;base64,$base64")
                    }
                }

                promise.resolve(array)
            } catch (e: Exception) {
                // Any failure while loading the archive images gives the same empty array as
                // having no images.
                promise.resolve(Arguments.createArray())
            }
        }.start()
    }

    /**
     * Check if SDK is ready.
     */
    @ReactMethod
    fun isReady(promise: Promise) {
        // Reports only whether the SDK object was built in initialize, not whether a
        // classification is running.
        promise.resolve(plantAPI != null)
    }

    // MARK: - Helper Methods

    private fun loadBitmap(uri: String): Bitmap? {
        return try {
            val path = if (uri.startsWith("file://")) uri.substring(7) else uri
            if (File(path).exists()) {
                BitmapFactory.decodeFile(path)
            } else {
                val inputStream = reactApplicationContext.contentResolver.openInputStream(Uri.parse(uri))
                inputStream?.use { BitmapFactory.decodeStream(it) }
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun bitmapToBase64(bitmap: Bitmap): String? {
        return try {
            val baos = ByteArrayOutputStream()
            // Compresses at JPEG quality 80, which is why getReferenceImages labels the data URIs
            // image/jpeg.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            // NO_WRAP leaves out line breaks, so the string can be placed directly after the data
            // URI prefix.
            Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
    }
}
