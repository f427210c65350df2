/*
 * Pairs a detected plant with its metadata and merges both into one map.
 */
package com.dorlania.plantappandroidframework.models

import com.dorlania.plantappandroidframework.core.ProcessingDetails

data class PlantDetectionResult(
    val plant: Plant,
    val metadata: PlantMetadata,
    val processingDetails: ProcessingDetails? = null,
    val debugImagePaths: Map<String, String>? = null
) {
    fun toJSON(): Map<String, Any> {
        val data = plant.toJSON(metadata).toMutableMap()
        // With null details the key is left out, not set to null.
        processingDetails?.let {
            data["processingDetails"] = it.toDictionary()
        }
        return data
    }
}
