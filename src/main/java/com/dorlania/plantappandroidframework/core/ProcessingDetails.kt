/*
 * Records how a classification was produced and flattens it into a string-keyed map.
 */
package com.dorlania.plantappandroidframework.core

import com.dorlania.plantappandroidframework.models.Plant

/**
 * Processing details
 */
data class ProcessingDetails(
    val method: String,
    val imagesProcessed: Int,
    val consensusScore: Double? = null,
    val alternativeResults: List<Plant>? = null
) {
    fun toDictionary(): Map<String, Any> {
        val dict = mutableMapOf<String, Any>(
            "method" to method,
            "imagesProcessed" to imagesProcessed
        )
        // Optional fields are added only when non-null, because Map<String, Any> cannot hold null
        // values.
        if (consensusScore != null) {
            dict["consensusScore"] = consensusScore
        }
        if (alternativeResults != null) {
            dict["alternativeResults"] = alternativeResults.map { it.toJSON() }
        }
        return dict
    }
}
