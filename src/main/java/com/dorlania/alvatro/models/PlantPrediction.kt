package com.dorlania.alvatro.models

import java.util.UUID

/**
 * Represents a single plant prediction from the classification model
 *
 * This data class encapsulates a plant identification result with
 * a confidence score and unique identifier.
 *
 * Example:
 * ```kotlin
 * val prediction = PlantPrediction(
 *     name = "Rosa canina",
 *     confidence = 0.95
 * )
 * println(prediction.confidencePercent) // "95.0%"
 * ```
 */
data class PlantPrediction(
    /**
     * Unique identifier for this prediction
     */
    val id: String = UUID.randomUUID().toString(),

    /**
     * Name of the identified plant species
     */
    val name: String,

    /**
     * Confidence score from 0.0 to 1.0
     *
     * Higher values indicate more certain predictions.
     */
    val confidence: Double
) {
    init {
        // Both bounds are inclusive, so 0.0 and 1.0 pass. NaN fails the range check, and any value
        // outside it makes construction throw IllegalArgumentException.
        require(confidence in 0.0..1.0) {
            "Confidence must be between 0.0 and 1.0, got $confidence"
        }
    }

    /**
     * Confidence as a percentage string
     *
     * Example: "95.0%"
     */
    val confidencePercent: String
        get() = String.format("%.1f%%", confidence * 100)
}
