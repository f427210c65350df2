/*
 * Holds one plant classification result with optional care fields and turns it into JSON. toJSON
 * builds a key-value map, toJSONString serializes that map with Gson, and toJSONData encodes the
 * string as UTF-8 bytes, so each step builds on the one before.
 */
package com.dorlania.plantappandroidframework.models

import com.dorlania.alvatro.models.PlantPrediction
import com.google.gson.Gson
import java.util.UUID

/**
 * Represents a plant with AI classification results
 */
data class Plant(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val scientificName: String,
    val confidence: Double,
    val predictions: List<PlantPrediction> = emptyList(),
    val modelClassId: String? = null,
    val cmsId: Int? = null,
    val difficulty: String? = null,
    val sunExposure: String? = null,
    val watering: String? = null,
    val soilType: String? = null,
    val matureSize: String? = null,
    val plantType: String? = null,
    val overview: String? = null
) {
    /**
     * Convert to JSON map
     */
    fun toJSON(metadata: PlantMetadata? = null): Map<String, Any> {
        // The name goes under "plantName", and each prediction is cut down to id, name and
        // confidence; id, modelClassId and cmsId are never written.
        val json = mutableMapOf<String, Any>(
            "plantName" to name,
            "confidence" to confidence,
            "scientificName" to scientificName,
            "predictions" to predictions.map { prediction ->
                mapOf(
                    "id" to prediction.id,
                    "name" to prediction.name,
                    "confidence" to prediction.confidence
                )
            }
        )
        
        // Add optional fields if present
        difficulty?.let { json["difficulty"] = it }
        // A null field is left out as a key rather than written as null.
        sunExposure?.let { json["sunExposure"] = it }
        watering?.let { json["watering"] = it }
        soilType?.let { json["soilType"] = it }
        matureSize?.let { json["matureSize"] = it }
        plantType?.let { json["plantType"] = it }
        overview?.let { json["overview"] = it }
        
        // Add metadata if provided
        metadata?.let { json["metadata"] = it.toDictionary() }
        
        return json
    }
    
    /**
     * Generate JSON string with metadata
     */
    fun toJSONString(metadata: PlantMetadata? = null): String {
        // A new Gson instance is made on every call.
        return Gson().toJson(toJSON(metadata))
    }
    
    /**
     * Generate JSON as byte array with metadata
     */
    fun toJSONData(metadata: PlantMetadata? = null): ByteArray {
        return toJSONString(metadata).toByteArray(Charsets.UTF_8)
    }

    /**
     * Copy with a different confidence, keeping all other fields
     */
    fun copy(confidence: Double): Plant {
        // These arguments go to the generated copy by position, so their order must match the
        // constructor's. Here confidence is the parameter, so it replaces the stored value.
        return copy(
            id, name, scientificName, confidence, predictions, modelClassId, cmsId, difficulty,
            sunExposure, watering, soilType, matureSize, plantType, overview
        )
    }
}
