/*
 * Enumerates the API's lifecycle states, each with a raw string name, a readable description and a
 * flag saying whether a new request may start.
 */
package com.dorlania.plantappandroidframework.core

/**
 * Plant API States
 */
enum class PlantAPIState(val rawValue: String) {
    INITIALIZED("Initialized"),
    RUNNING("Running"),
    READY("Ready"),
    PLANT_DETECTION_COMPLETED("PlantDetectionCompleted"),
    ERROR("Error");

    fun getDescription(): String = when (this) {
        INITIALIZED -> "API initialized and ready to use"
        RUNNING -> "Classification in progress"
        READY -> "Ready for new classification request"
        PLANT_DETECTION_COMPLETED -> "Plant detection completed successfully"
        ERROR -> "Error occurred during operation"
    }

    /**
     * Only RUNNING refuses new requests, so a finished or failed run never blocks the next one.
     */
    val canAcceptNewRequest: Boolean
        get() = when (this) {
            RUNNING -> false
            INITIALIZED, READY, PLANT_DETECTION_COMPLETED, ERROR -> true
        }
}
