package com.dorlania.plantappandroidframework.models

/**
 * A single description item with title and description
 */
data class PlantDescriptionItem(
    val id: Int,
    val title: String,
    val description: String,
    val name: String
)
