/*
 * Holds one entry: a numeric id, a question and its description.
 */
package com.dorlania.plantappandroidframework.models

data class PlantFAQItem(
    val id: Int,
    val question: String,
    val description: String
)
