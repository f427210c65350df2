package com.dorlania.plantappandroidframework.core

/**
 * Plant SDK Configuration
 *
 * Global configuration for the Plant App Analyzer SDK.
 */
object PlantSDKConfig {
    /**
     * Same 0–1 scale as LowConfidence.confidence, which would show 0.37 as "37.0%".
     */
    const val CONFIDENCE_THRESHOLD = 0.37
}
