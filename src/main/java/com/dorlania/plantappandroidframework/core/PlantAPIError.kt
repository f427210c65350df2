/*
 * Defines the closed set of exceptions the plant API reports. Fixed conditions, such as an
 * unloaded model or a busy API, are singleton objects with constant messages. Reason-bearing and
 * confidence-bearing cases are classes that build their message from constructor values.
 */
package com.dorlania.plantappandroidframework.core

/**
 * Custom error types for Plant API operations
 */
sealed class PlantAPIError(override val message: String) : Exception(message) {

    fun getLocalizedDescription(): String {
        return message
    }

    object ModelNotLoaded : PlantAPIError("ML model is not loaded or failed to initialize")

    object InvalidImage : PlantAPIError("The provided image is invalid or cannot be processed")

    object APINotReady : PlantAPIError("API is not ready to accept new requests")

    object InvalidSequence : PlantAPIError("Image sequence is empty or invalid")

    object ConsensusFailed : PlantAPIError("Failed to reach consensus from image sequence")

    class ClassificationFailed(reason: String) :
        PlantAPIError("Classification failed: $reason")

    /**
     * A confidence of 0.234 becomes "Low confidence (23.4%): " followed by the suggestion.
     * String.format uses the default locale, so the decimal separator can vary.
     */
    class LowConfidence(val confidence: Double, val suggestion: String) :
        PlantAPIError("Low confidence (${String.format("%.1f%%", confidence * 100)}): $suggestion")

    class UnknownError(error: String) :
        PlantAPIError("Unknown error occurred: $error")

    object NoResults : PlantAPIError("No classification results were returned")

    object OperationInProgress : PlantAPIError("Another operation is currently in progress")
}
