/*
 * Runs plant classification for one image or a batch and reports progress three ways: a state
 * machine, listener callbacks and a completion for each call. A request checks that currentState
 * can accept work, sets RUNNING and hands bitmaps to the shared PlantClassifier on a background
 * coroutine. Results are wrapped with timing metadata and processing details. Each state change
 * and listener event is posted to one main-thread Handler, so listeners get them in posting order.
 * Listeners are held as weak references in one list guarded by its own monitor. A batch classifies
 * its images in parallel and merges them by majority vote in applyConsensusAlgorithm.
 */
package com.dorlania.plantappandroidframework.api

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.dorlania.plantappandroidframework.core.PlantAPIError
import com.dorlania.plantappandroidframework.core.PlantAPIState
import com.dorlania.plantappandroidframework.core.PlantAPIStateListener
import com.dorlania.plantappandroidframework.core.PlantSDKConfig
import com.dorlania.plantappandroidframework.core.ProcessingDetails
import com.dorlania.plantappandroidframework.models.Plant
import com.dorlania.plantappandroidframework.models.PlantDetectionResult
import com.dorlania.plantappandroidframework.models.PlantMetadata
import com.dorlania.plantappandroidframework.utils.AppLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Main manager class for Plant Detection Framework API
 * Handles initialization, state management, and coordination of classification operations
 */
class PlantAPIManager(context: Context) {

    companion object {
        /**
         * Log tag for every AppLogger call in this class.
         */
        private const val TAG = "PlantAPIManager"
    }

    // Current state of the API
    var currentState: PlantAPIState = PlantAPIState.INITIALIZED
        /**
         * Assigning the same state again is silent. A real change posts onStateChanged to the main
         * thread, so the assignment itself may happen on any thread, including inside the
         * classifier's completion.
         */
        internal set(value) {
            val oldValue = field
            field = value
            if (oldValue != value) {
                notifyStateChanged(oldValue, value)
            }
        }

    // Last error that occurred
    var lastError: PlantAPIError? = null
        /**
         * Written only on failure paths and never cleared, so after a later success it still holds
         * the previous error.
         */
        private set

    // Listener management (thread-safe, weak references)
    private val listeners = mutableListOf<WeakReference<PlantAPIStateListener>>()

    // Internal classifier
    internal val classifier: PlantClassifier = PlantClassifier(context)

    // Main thread handler for callbacks
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * currentState already holds INITIALIZED, so the setter posts no state change here. It is set
     * before the constructor returns, so a request started right after it is not reset; only
     * onInitialized is sent, on the main thread.
     */
    init {
        // Mark as initialized, and tell listeners on the main thread
        currentState = PlantAPIState.INITIALIZED
        // onInitialized reaches listeners after two main-thread hops: this post, then the one
        // inside notifyInitialized. A listener registered in the same main-thread task that builds
        // the manager therefore still receives it.
        mainHandler.post {
            notifyInitialized()
        }
    }

    /**
     * Register a listener to receive state change notifications (synchronous)
     */
    fun registerListenerSync(listener: PlantAPIStateListener) {
        // Synchronized on the list itself, the same monitor that every other listener method and
        // every posted notification loop uses.
        synchronized(listeners) {
            // Remove nulls and duplicates
            listeners.removeAll { it.get() == null || it.get() == listener }
            // Any entry equal to this listener was removed just above, so a listener registered
            // twice is held once and gets each event once.
            listeners.add(WeakReference(listener))
            AppLogger.d(TAG, "✅ Listener registered. Total: ${listeners.size}")
        }
    }

    /**
     * Remove a listener (suspending)
     */
    suspend fun removeListener(listener: PlantAPIStateListener) {
        // Calls no suspending code; it only gives coroutine callers the same removal as
        // removeListenerSync.
        removeListenerSync(listener)
    }

    /**
     * Remove a listener (for non-coroutine contexts)
     */
    fun removeListenerSync(listener: PlantAPIStateListener) {
        synchronized(listeners) {
            // Matching uses equality, so removing a listener that was never registered only prunes
            // cleared references. Each posted loop copies the list when it runs, so a removal made
            // before a queued notification runs keeps that listener from receiving it.
            listeners.removeAll { it.get() == null || it.get() == listener }
            AppLogger.d(TAG, "✅ Listener removed. Total: ${listeners.size}")
        }
    }

    /**
     * Remove all listeners
     */
    fun removeAllListeners() {
        // Notifications that are already queued copy the list only when they run, so after this
        // they reach no one.
        synchronized(listeners) {
            listeners.clear()
            AppLogger.d(TAG, "✅ All listeners removed")
        }
    }

    /**
     * Classify a single plant image
     * @param bitmap The plant image to classify
     * @param completion Callback with result or error
     */
    fun classifyImage(
        bitmap: Bitmap,
        completion: (Result<PlantDetectionResult>) -> Unit
    ) {
        AppLogger.d(TAG, "🔍 classifyImage called")

        // Check if we can accept new requests
        if (!currentState.canAcceptNewRequest) {
            // This rejection and its completion happen synchronously on the caller's thread,
            // unlike success, which completes on the main thread. onError still arrives later on
            // the main thread, and currentState is left unchanged.
            val error = PlantAPIError.OperationInProgress
            lastError = error
            notifyError(error)
            completion(Result.failure(error))
            return
        }

        // Start classification
        currentState = PlantAPIState.RUNNING
        // Wall-clock start. The elapsed time is turned into seconds, so 1530 ms becomes 1.53.
        val startTime = System.currentTimeMillis()

        // Run classification
        CoroutineScope(Dispatchers.Default).launch {
            // The completion may run on whatever thread the classifier uses. The state changes and
            // listener events it triggers are posted to the main thread regardless.
            classifier.classify(
                bitmap = bitmap,
                completion = { result ->
                    val processingTime = (System.currentTimeMillis() - startTime) / 1000.0

                    result.onSuccess { plant ->
                        // Create metadata
                        val metadata = PlantMetadata(
                            processingTime = processingTime,
                            modelVersion = PlantClassifier.MODEL_VERSION,
                            imageCount = 1
                        )

                        // Single-image runs pass no consensus score or alternatives, so those
                        // fields take whatever defaults ProcessingDetails declares.
                        val processingDetails = ProcessingDetails(
                            method = "single",
                            imagesProcessed = 1
                        )

                        // Debug image paths are always empty for single-image results.
                        val detectionResult = PlantDetectionResult(
                            plant = plant,
                            metadata = metadata,
                            processingDetails = processingDetails,
                            debugImagePaths = emptyMap()
                        )

                        // Notify completion
                        currentState = PlantAPIState.PLANT_DETECTION_COMPLETED
                        // Listeners receive events in this order: the change from RUNNING to
                        // PLANT_DETECTION_COMPLETED, onPlantDetectionCompleted, possibly
                        // onLowConfidenceDetected, then the change to READY. All are posted to the
                        // same Handler in that sequence.
                        notifyPlantDetectionCompleted(detectionResult)

                        // Check for low confidence (threshold of 37%)
                        if (plant.confidence < PlantSDKConfig.CONFIDENCE_THRESHOLD) {
                            // A low-confidence report comes in addition to the completed result;
                            // the caller's completion still receives success.
                            notifyLowConfidence(
                                detectionResult,
                                plant.confidence,
                                "Low confidence detected. Consider sending to PlantNet or another remote API for verification."
                            )
                            AppLogger.w(TAG, "⚠️ Low confidence: ${String.format("%.2f%%", plant.confidence * 100)} - Sending to PlantNet recommended")
                        }

                        // Return to main thread for callback
                        mainHandler.post {
                            // READY is set inside the posted block, so the caller's completion
                            // runs before listeners get the change to READY, which this assignment
                            // queues behind it.
                            currentState = PlantAPIState.READY
                            completion(Result.success(detectionResult))
                        }

                        AppLogger.d(TAG, "✅ Classification completed: ${plant.name} (${String.format("%.2f%%", plant.confidence * 100)})")
                    }

                    result.onFailure { throwable ->
                        val error = throwable as? PlantAPIError
                            ?: PlantAPIError.UnknownError("Classification failed")
                        // Any throwable that is not a PlantAPIError becomes a generic
                        // UnknownError, and its own message is not kept.
                        lastError = error
                        // Listeners see ERROR only briefly, because the posted block below
                        // switches to READY before calling completion.
                        currentState = PlantAPIState.ERROR
                        notifyError(error)

                        mainHandler.post {
                            currentState = PlantAPIState.READY
                            completion(Result.failure(error))
                        }

                        AppLogger.e(TAG, "❌ Classification failed: ${error.getLocalizedDescription()}")
                    }
                }
            )
        }
    }

    /**
     * Classify a sequence of plant images and return consensus result
     * @param bitmaps List of plant images to classify
     * @param consensusThreshold Threshold for consensus (default: 0.6 = 60% agreement)
     * @param completion Callback with result or error
     */
    fun classifyImageSequence(
        bitmaps: List<Bitmap>,
        consensusThreshold: Double = 0.6,
        completion: (Result<PlantDetectionResult>) -> Unit
    ) {
        AppLogger.d(TAG, "🔍 classifyImageSequence called with ${bitmaps.size} images")

        // Validate input
        if (bitmaps.isEmpty()) {
            // An empty list is rejected before the state check, synchronously and without changing
            // currentState.
            val error = PlantAPIError.InvalidSequence
            lastError = error
            notifyError(error)
            completion(Result.failure(error))
            return
        }

        // Check state
        if (!currentState.canAcceptNewRequest) {
            val error = PlantAPIError.OperationInProgress
            lastError = error
            notifyError(error)
            completion(Result.failure(error))
            return
        }

        // Start processing
        currentState = PlantAPIState.RUNNING
        // Timing runs from here until the consensus step, so processingTime is the duration of the
        // whole batch, not an average per image.
        val startTime = System.currentTimeMillis()

        // A new scope is made for each call and not kept, so close() does not cancel a batch that
        // is already running.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Classify all images in parallel
                val results = bitmaps.map { bitmap ->
                    async(Dispatchers.Default) {
                        // Stays null if this image's classification fails. filterNotNull drops
                        // that null after awaitAll.
                        var plantResult: Plant? = null
                        // Created already locked so it acts as a one-shot signal. The classifier's
                        // completion unlocks it, and withLock below suspends until then before
                        // reading plantResult.
                        val mutex = Mutex(locked = true)

                        // Each image gets its own async on Dispatchers.Default, so all bitmaps are
                        // submitted to the same classifier together.
                        classifier.classify(
                            bitmap = bitmap,
                            completion = { result ->
                                result.onSuccess { plant ->
                                    plantResult = plant
                                }
                                mutex.unlock()
                            }
                        )

                        // Wait for result
                        mutex.withLock { plantResult }
                    }
                }.awaitAll().filterNotNull()

                // Consensus counts only successful results, so the score is relative to them, not
                // to bitmaps.size. For example, 5 images with 1 failure and 3 of the other 4
                // agreeing give a score of 0.75, while imageCount below still reports 5.
                val processingTime = (System.currentTimeMillis() - startTime) / 1000.0

                // Apply consensus algorithm
                val consensusResult = applyConsensusAlgorithm(results, consensusThreshold)

                // Everything below runs on the main thread, so unlike classifyImage, the state
                // changes, posts and completion all happen on one thread.
                withContext(Dispatchers.Main) {
                    // A null result means there were no successful results, or the leading name
                    // fell below consensusThreshold; both cases end as ConsensusFailed.
                    if (consensusResult != null) {
                        val metadata = PlantMetadata(
                            processingTime = processingTime,
                            modelVersion = PlantClassifier.MODEL_VERSION,
                            imageCount = bitmaps.size
                        )

                        val processingDetails = ProcessingDetails(
                            method = "sequence",
                            imagesProcessed = bitmaps.size,
                            consensusScore = consensusResult.consensusScore,
                            alternativeResults = consensusResult.alternatives
                        )

                        val detectionResult = PlantDetectionResult(
                            plant = consensusResult.plant,
                            metadata = metadata,
                            processingDetails = processingDetails
                        )

                        // PLANT_DETECTION_COMPLETED and READY are set one after the other in a
                        // single main-thread block. The caller's completion therefore runs before
                        // listeners receive either change or the detection event, all of which are
                        // posted to run after this block.
                        currentState = PlantAPIState.PLANT_DETECTION_COMPLETED
                        notifyPlantDetectionCompleted(detectionResult)

                        // Check for low confidence (threshold of 37%)
                        if (consensusResult.plant.confidence < PlantSDKConfig.CONFIDENCE_THRESHOLD) {
                            notifyLowConfidence(
                                detectionResult,
                                consensusResult.plant.confidence,
                                "Low confidence detected. Consider sending to PlantNet or another remote API for verification."
                            )
                            AppLogger.w(TAG, "⚠️ Low confidence in sequence: ${String.format("%.2f%%", consensusResult.plant.confidence * 100)} - Sending to PlantNet recommended")
                        }

                        currentState = PlantAPIState.READY
                        completion(Result.success(detectionResult))

                        AppLogger.d(TAG, "✅ Sequence classification completed: ${consensusResult.plant.name} (Consensus: ${String.format("%.2f%%", consensusResult.consensusScore * 100)})")
                    } else {
                        // Consensus failed
                        val error = PlantAPIError.ConsensusFailed
                        // A batch in which every image failed also ends here, since
                        // applyConsensusAlgorithm returns null for an empty list.
                        lastError = error
                        currentState = PlantAPIState.ERROR
                        notifyError(error)

                        currentState = PlantAPIState.READY
                        completion(Result.failure(error))

                        AppLogger.e(TAG, "❌ Consensus failed")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Exceptions from the parallel classifications or the consensus step are
                    // turned into UnknownError, which carries the exception's message.
                    val error = PlantAPIError.UnknownError("Sequence classification error: ${e.message}")
                    lastError = error
                    currentState = PlantAPIState.ERROR
                    notifyError(error)

                    currentState = PlantAPIState.READY
                    completion(Result.failure(error))

                    AppLogger.e(TAG, "❌ Sequence classification exception: ${e.message}", e)
                }
            }
        }
    }

    // MARK: - Consensus Algorithm

    internal data class ConsensusResult(
        val plant: Plant,
        val consensusScore: Double,
        val alternatives: List<Plant>
    )

    /**
     * Groups results by plant name, takes the largest group, and accepts it only if its share of
     * results reaches threshold. With threshold 0.6, [A 0.9, B 0.5, A 0.7] scores 2/3 ≈ 0.667 and
     * passes. The returned plant is the A at 0.9, copied with the average confidence 0.8, and
     * alternatives is [B 0.5].
     */
    internal fun applyConsensusAlgorithm(
        results: List<Plant>,
        threshold: Double
    ): ConsensusResult? {
        if (results.isEmpty()) return null

        // Group results by plant name
        val grouped = results.groupBy { it.name }

        // Find most common prediction
        val sorted = grouped.entries.sortedByDescending { it.value.size }
        /**
         * groupBy keeps the order in which names first appear, and sortedByDescending is stable,
         * so on a tied count the name seen first in results wins.
         */
        val mostCommon = sorted.firstOrNull() ?: return null

        // Calculate consensus score
        val consensusScore = mostCommon.value.size.toDouble() / results.size

        // Check if consensus threshold is met
        if (consensusScore < threshold) {
            // A score exactly equal to threshold passes; with 0.6, three of five votes is
            // accepted.
            return null
        }

        // Average confidence for the consensus result
        val avgConfidence = mostCommon.value.map { it.confidence }.average()
        /**
         * The winner is the group member with the highest confidence, with its confidence replaced
         * by the group's mean.
         */
        val consensusPlant = mostCommon.value
            .maxByOrNull { it.confidence }
            ?.copy(confidence = avgConfidence)
            ?: return null

        // Alternatives: first plant of each remaining group
        val alternatives = sorted.drop(1).mapNotNull { it.value.firstOrNull() }

        /**
         * alternatives holds one plant per losing name, in order of vote count, each with its own
         * unaveraged confidence.
         */
        return ConsensusResult(
            plant = consensusPlant,
            consensusScore = consensusScore,
            alternatives = alternatives
        )
    }

    // MARK: - Notification Functions

    private fun notifyInitialized() {
        // Pruning happens now, but the loop runs later on the main thread. References cleared in
        // between are skipped by get() returning null. Each loop runs over a copy, so a listener
        // may register or remove listeners from its callback.
        cleanupListeners()
        mainHandler.post {
            synchronized(listeners) {
                listeners.toList().forEach { it.get()?.onInitialized() }
            }
        }
    }

    /**
     * from and to are fixed when the setter runs, so listeners see every step, such as RUNNING to
     * ERROR and then ERROR to READY, even if the state has moved on by the time the post runs.
     */
    private fun notifyStateChanged(from: PlantAPIState, to: PlantAPIState) {
        cleanupListeners()
        mainHandler.post {
            synchronized(listeners) {
                // The monitor is held while callbacks run. A callback that registers or removes
                // listeners re-enters it on the same thread, while callers on other threads wait
                // until the loop ends.
                listeners.toList().forEach { it.get()?.onStateChanged(from, to) }
            }
        }
    }

    /**
     * The same result instance goes to every listener and also to the caller's completion.
     */
    private fun notifyPlantDetectionCompleted(result: PlantDetectionResult) {
        cleanupListeners()
        mainHandler.post {
            synchronized(listeners) {
                listeners.toList().forEach { it.get()?.onPlantDetectionCompleted(result) }
            }
        }
    }

    /**
     * Also used for rejections made before any work starts, which leave currentState unchanged.
     */
    private fun notifyError(error: PlantAPIError) {
        cleanupListeners()
        mainHandler.post {
            synchronized(listeners) {
                listeners.toList().forEach { it.get()?.onError(error) }
            }
        }
    }

    /**
     * confidence is the single-image value or, for a batch, the averaged consensus confidence.
     */
    private fun notifyLowConfidence(result: PlantDetectionResult, confidence: Double, suggestion: String) {
        cleanupListeners()
        mainHandler.post {
            synchronized(listeners) {
                listeners.toList().forEach { it.get()?.onLowConfidenceDetected(result, confidence, suggestion) }
            }
        }
    }

    // MARK: - Cleanup

    private fun cleanupListeners() {
        // Callers may be background threads, so pruning takes the same monitor as the posted loops
        // on the main thread.
        synchronized(listeners) {
            listeners.removeAll { it.get() == null }
        }
    }

    /**
     * Close and cleanup resources
     */
    fun close() {
        try {
            // If classifier.close throws, the listeners are not removed and the error is only
            // logged. close never throws to its caller and never changes currentState.
            classifier.close()
            removeAllListeners()
            AppLogger.d(TAG, "✅ PlantAPIManager closed successfully")
        } catch (e: Exception) {
            AppLogger.e(TAG, "❌ Error closing PlantAPIManager: ${e.message}", e)
        }
    }
}
