/*
 * Callback interface for API state changes and detection outcomes. Every method has an empty
 * default body, so an implementer overrides only the events it needs.
 */
package com.dorlania.plantappandroidframework.core

import com.dorlania.plantappandroidframework.models.PlantDetectionResult

/**
 * Listener interface for Plant API state changes
 */
interface PlantAPIStateListener {
    fun onStateChanged(from: PlantAPIState, to: PlantAPIState) {}
    fun onInitialized() {}
    fun onPlantDetectionCompleted(result: PlantDetectionResult) {}
    fun onError(error: PlantAPIError) {}
    fun onLowConfidenceDetected(result: PlantDetectionResult, confidence: Double, message: String) {}
}
