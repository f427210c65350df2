package com.dorlania.plantappandroidframework.models

// Summary data class for the plant descriptions.
// The class looks like this:
// PlantDescriptionsSummary
// ├─ total: Int
// ├─ fetched: Int
// └─ failed: Int
data class PlantDescriptionsSummary(
    val total: Int,
    val fetched: Int,
    val failed: Int
)
