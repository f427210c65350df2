/*
 * Records a run's duration, model version, image count and epoch-millisecond time, and renders
 * them as a map with the time as text.
 */
package com.dorlania.plantappandroidframework.models

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class PlantMetadata(
    val processingTime: Double,
    val modelVersion: String,
    val imageCount: Int,
    val timestamp: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * Stamps the current time explicitly, matching the constructor default.
         */
        fun now(processingTime: Double, modelVersion: String, imageCount: Int): PlantMetadata {
            return PlantMetadata(processingTime, modelVersion, imageCount, System.currentTimeMillis())
        }
    }

    fun getDate(): Date = Date(timestamp)

    fun toDictionary(): Map<String, Any> = mapOf(
        "processingTime" to processingTime,
        "modelVersion" to modelVersion,
        "imageCount" to imageCount,
        "timestamp" to formatTimestamp()
    )

    private fun formatTimestamp(): String {
        // Z writes the offset as +hhmm in the device's default time zone.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
        return format.format(Date(timestamp))
    }
}
