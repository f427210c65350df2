package com.dorlania.plantappandroidframework.models

// Container data class for the plant descriptions.
// The class looks like this:
// PlantDescriptionsContainer
// ├─ fetchedAt: String
// ├─ summary: PlantDescriptionsSummary
// └─ plants: List<PlantDescription>
data class PlantDescriptionsContainer(
    val fetchedAt: String,
    val summary: PlantDescriptionsSummary,
    val plants: List<PlantDescription>
)
