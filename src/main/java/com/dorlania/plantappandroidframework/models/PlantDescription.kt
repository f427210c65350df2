package com.dorlania.plantappandroidframework.models

import com.google.gson.annotations.SerializedName

/**
 * Complete plant description from the catalog API
 */
data class PlantDescription(
    @SerializedName("cms_id")
    val cmsId: Int,
    val name: String,
    val botanicalName: String,
    @SerializedName("data")
    val descriptions: List<PlantDescriptionItem> = emptyList(),
    val faq: List<PlantFAQItem>? = null,
    val poisonousToHumans: Boolean? = null,
    val poisonousToAnimals: Boolean? = null
) {
    /**
     * Get description by category name (case-insensitive)
     */
    fun getDescription(category: String): PlantDescriptionItem? {
        // Matches the item's name key, not its title. The first match wins, so later items with
        // the same category are ignored. Returns null when nothing matches or the list is empty.
        return descriptions.find { it.name.equals(category, ignoreCase = true) }
    }
    
    /**
     * Get plant overview
     */
    fun getOverview(): PlantDescriptionItem? {
        return getDescription("plant-overview")
    }
    
    /**
     * Get watering information
     */
    fun getWater(): PlantDescriptionItem? {
        return getDescription("water")
    }
    
    /**
     * Get sunlight requirements
     */
    fun getSunlight(): PlantDescriptionItem? {
        return getDescription("sunlight")
    }
    
    /**
     * Get light requirements
     */
    fun getLight(): PlantDescriptionItem? {
        // Distinct from "sunlight". Each getter matches only its own key and never falls back to
        // the other.
        return getDescription("light")
    }
    
    /**
     * Get soil requirements
     */
    fun getSoil(): PlantDescriptionItem? {
        return getDescription("soil")
    }
    
    /**
     * Get fertilizer information
     */
    fun getFertilizer(): PlantDescriptionItem? {
        return getDescription("fertilizer")
    }
    
    /**
     * Get humidity requirements
     */
    fun getHumidity(): PlantDescriptionItem? {
        // Only a standalone "humidity" item matches. "temperature-and-humidity" is returned by
        // getTemperature instead.
        return getDescription("humidity")
    }
    
    /**
     * Get temperature and humidity
     */
    fun getTemperature(): PlantDescriptionItem? {
        return getDescription("temperature-and-humidity")
    }
    
    /**
     * Get propagation information
     */
    fun getPropagation(): PlantDescriptionItem? {
        // If both spellings are present, "propagating" wins. "propagation" is read only when
        // "propagating" is absent.
        return getDescription("propagating") ?: getDescription("propagation")
    }
    
    /**
     * Get pruning information
     */
    fun getPruning(): PlantDescriptionItem? {
        return getDescription("pruning")
    }
    
    /**
     * Get pests and diseases
     */
    fun getPestsAndDiseases(): PlantDescriptionItem? {
        return getDescription("pests-and-diseases")
    }
    
    /**
     * Get toxicity information
     */
    fun getToxicity(): PlantDescriptionItem? {
        return getDescription("toxicity")
    }
    
    /**
     * Get potting information
     */
    fun getPotting(): PlantDescriptionItem? {
        return getDescription("potting-and-repotting")
    }
    
    /**
     * Get varieties information
     */
    fun getVarieties(): PlantDescriptionItem? {
        return getDescription("varieties")
    }
}
