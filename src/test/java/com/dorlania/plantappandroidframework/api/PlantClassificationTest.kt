/*
 * Covers single-image and sequence classification through PlantAppAPI callbacks, PlantAPIManager's
 * consensus rule on its own, the JSON forms of results and PlantClassifier's label-to-class
 * lookup. Every test has a fresh API whose listener logs state changes and callbacks into events,
 * so results and notification order are both pinned.
 */
package com.dorlania.plantappandroidframework.api

import android.graphics.Bitmap
import android.graphics.Color
import com.dorlania.plantappandroidframework.core.PlantAPIError
import com.dorlania.plantappandroidframework.core.PlantAPIState
import com.dorlania.plantappandroidframework.core.PlantAPIStateListener
import com.dorlania.plantappandroidframework.core.ProcessingDetails
import com.dorlania.plantappandroidframework.idleMainLooperUntil
import com.dorlania.plantappandroidframework.models.Plant
import com.dorlania.plantappandroidframework.models.PlantDetectionResult
import com.dorlania.plantappandroidframework.models.PlantMetadata
import com.dorlania.plantappandroidframework.solidBitmap
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlantClassificationTest {

    /**
     * JUnit makes a new instance for each test, so this log starts empty every time.
     */
    private val events = mutableListOf<String>()
    private val listener = object : PlantAPIStateListener {
        // Only the target state is logged, which is why state names and callback names interleave
        // in the assertions.
        override fun onStateChanged(from: PlantAPIState, to: PlantAPIState) { events += "$to" }
        override fun onPlantDetectionCompleted(result: PlantDetectionResult) { events += "completed" }
        override fun onLowConfidenceDetected(result: PlantDetectionResult, confidence: Double, message: String) {
            events += "low"
        }
        override fun onError(error: PlantAPIError) { events += "error:${error.javaClass.simpleName}" }
    }
    private lateinit var api: PlantAppAPI

    @Before
    fun setUp() {
        api = PlantAppAPI(RuntimeEnvironment.getApplication())
        api.registerListener(listener)
    }

    private fun classify(bitmap: Bitmap): PlantDetectionResult {
        var result: Result<PlantDetectionResult>? = null
        api.classifyImage(bitmap) { result = it }
        idleMainLooperUntil { result != null }
        // getOrThrow rethrows a failed result, so these tests fail with the API's own error.
        return result!!.getOrThrow()
    }

    private fun classifySequence(bitmaps: List<Bitmap>): Result<PlantDetectionResult> {
        var result: Result<PlantDetectionResult>? = null
        api.classifyImageSequence(bitmaps) { result = it }
        idleMainLooperUntil { result != null }
        return result!!
    }

    @Test
    fun classifyImageIdentifiesThePlantInAPhoto() {
        // A non-square red image; the class it yields, "0", maps to cmsId 101.
        val result = classify(solidBitmap(Color.rgb(230, 30, 40), 200, 100))

        val plant = result.plant
        assertEquals("Red rose", plant.name)
        assertEquals("red rose, Rosa gallica", plant.scientificName)
        assertTrue(plant.confidence > 0.9)
        assertEquals("0", plant.modelClassId)
        assertEquals(101, plant.cmsId)
        assertEquals(4, plant.predictions.size)
        assertEquals(1, result.metadata.imageCount)
        assertEquals(PlantClassifier.MODEL_VERSION, result.metadata.modelVersion)
        assertEquals(ProcessingDetails("single", 1), result.processingDetails)
        // The completion callback falls between the PLANT_DETECTION_COMPLETED state and the return
        // to READY.
        assertEquals(listOf("RUNNING", "PLANT_DETECTION_COMPLETED", "completed", "READY"), events)
        assertEquals(PlantAPIState.READY, api.currentState)
    }

    @Test
    fun lowConfidenceAndBusyPaths() {
        val grey = classify(solidBitmap(Color.rgb(128, 128, 128)))
        // Mid grey scores below 0.37 yet still succeeds; the low-confidence callback comes right
        // after the completion callback.
        assertTrue(grey.plant.confidence < 0.37)
        assertEquals(listOf("RUNNING", "PLANT_DETECTION_COMPLETED", "completed", "low", "READY"), events)

        events.clear()
        var second: Result<PlantDetectionResult>? = null
        var first: Result<PlantDetectionResult>? = null
        // A large first image, with the second call following it and no idling in between.
        api.classifyImage(solidBitmap(Color.GREEN, 1200, 900)) { first = it }
        api.classifyImage(solidBitmap(Color.GREEN)) { second = it }
        // Only the first call is awaited; the second call's refusal must already have arrived for
        // the assertions below.
        idleMainLooperUntil { first != null }
        assertSame(PlantAPIError.OperationInProgress, second?.exceptionOrNull())
        assertSame(PlantAPIError.OperationInProgress, api.lastError)
        assertEquals("Snake plant", first?.getOrThrow()?.plant?.name)
        // The refusal is the second event logged, during the first call's run.
        assertEquals("error:OperationInProgress", events[1])
    }

    @Test
    fun classifyImageSequenceReachesConsensus() {
        val yellow = solidBitmap(Color.rgb(250, 220, 30))
        // Two of three frames agree on Sunflower, so the consensus score is 2/3 and the blue
        // frame's plant is kept as the only alternative.
        val result = classifySequence(listOf(yellow, yellow, solidBitmap(Color.BLUE))).getOrThrow()

        assertEquals("Sunflower", result.plant.name)
        assertEquals(3, result.metadata.imageCount)
        val details = result.processingDetails!!
        assertEquals("sequence", details.method)
        assertEquals(3, details.imagesProcessed)
        assertEquals(2.0 / 3, details.consensusScore!!, 1e-9)
        assertEquals(listOf("Blue hydrangea"), details.alternativeResults!!.map { it.name })
    }

    @Test
    fun sequenceWithoutConsensusFails() {
        // Each frame names a different plant, so every share is 1/3 and no consensus forms.
        val result = classifySequence(listOf(Color.RED, Color.GREEN, Color.BLUE).map { solidBitmap(it) })

        assertSame(PlantAPIError.ConsensusFailed, result.exceptionOrNull())
        // A failed sequence passes through ERROR and returns to READY, with the error callback
        // between them.
        assertEquals(listOf("RUNNING", "ERROR", "error:ConsensusFailed", "READY"), events)
    }

    @Test
    fun consensusAveragesTheWinningGroup() {
        val manager = PlantAPIManager(RuntimeEnvironment.getApplication())
        fun plant(name: String, confidence: Double) = Plant(name = name, scientificName = name, confidence = confidence)

        // A wins 3 of 5, so its score is 3/5 = 0.6, which passes a threshold of exactly 0.6. Its
        // confidence is the mean of A's own, (0.9 + 0.7 + 0.8) / 3 = 0.8, and the losing names
        // become alternatives.
        val consensus = manager.applyConsensusAlgorithm(
            listOf(plant("A", 0.9), plant("B", 0.5), plant("A", 0.7), plant("C", 0.4), plant("A", 0.8)), 0.6
        )!!
        assertEquals(0.8, consensus.plant.confidence, 1e-9)
        assertEquals(0.6, consensus.consensusScore, 1e-9)
        assertEquals(listOf("B", "C"), consensus.alternatives.map { it.name })
        // Two names at 1/2 each fall below 0.6, so there is no consensus and the result is null.
        assertNull(manager.applyConsensusAlgorithm(listOf(plant("A", 0.9), plant("B", 0.9)), 0.6))
    }

    @Test
    fun resultsSerializeToJson() {
        val plant = Plant(name = "Sunflower", scientificName = "sunflower, Helianthus annuus", confidence = 0.75, watering = "weekly")
        val metadata = PlantMetadata(processingTime = 1.5, modelVersion = PlantClassifier.MODEL_VERSION, imageCount = 2)

        val json = api.toJSON(plant, metadata)
        assertEquals("Sunflower", json["plantName"])
        assertEquals("weekly", json["watering"])
        // A field left unset reads as null from the map.
        assertEquals(null, json["sunExposure"])
        assertEquals(2, (json["metadata"] as Map<*, *>)["imageCount"])

        val parsed = Gson().fromJson(api.toJSONString(plant, metadata), Map::class.java)
        assertEquals("sunflower, Helianthus annuus", parsed["scientificName"])
        assertEquals(1.5, (parsed["metadata"] as Map<*, *>)["processingTime"])
        // toJSONData is the UTF-8 encoding of toJSONString, byte for byte.
        assertArrayEquals(api.toJSONString(plant, metadata).toByteArray(Charsets.UTF_8), api.toJSONData(plant, metadata))

        val details = ProcessingDetails("sequence", 2, consensusScore = 1.0, alternativeResults = listOf(plant))
        // Processing details nest under processingDetails, and alternatives are written in the
        // same plant form, keyed by plantName.
        val detection = PlantDetectionResult(plant, metadata, details).toJSON()
        val processing = detection["processingDetails"] as Map<*, *>
        assertEquals(1.0, processing["consensusScore"])
        assertEquals("Sunflower", (processing["alternativeResults"] as List<Map<*, *>>)[0]["plantName"])
    }

    @Test
    fun modelClassIdOfAPlantName() {
        val classifier = PlantClassifier(RuntimeEnvironment.getApplication())

        // A padded, capitalised form of the sunflower label still maps to class "2", but the
        // common name alone maps to none.
        assertEquals("2", classifier.getModelClassId(" Sunflower, Helianthus annuus "))
        assertNull(classifier.getModelClassId("sunflower"))
    }
}
