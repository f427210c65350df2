package com.dorlania.plantappandroidframework.core

import android.content.Context
import com.dorlania.plantappandroidframework.models.Plant
import com.dorlania.plantappandroidframework.models.PlantDescription
import com.dorlania.plantappandroidframework.models.PlantDescriptionsContainer
import com.dorlania.plantappandroidframework.utils.AppLogger
import com.google.gson.Gson

/**
 * Service class for loading and accessing plant descriptions
 * - Singleton with lazy initialization
 * - Loads descriptions from JSON asset
 * - Provides lookup by cmsId or plant name
 */
class PlantDescriptionService private constructor(private val context: Context) {

    companion object {
        private const val TAG = "PlantDescriptionService"
        private const val DESCRIPTIONS_FILE = "plant_descriptions.json"

        @Volatile
        private var instance: PlantDescriptionService? = null

        fun getInstance(context: Context): PlantDescriptionService {
            return instance ?: synchronized(this) {
                instance ?: PlantDescriptionService(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    private var descriptions: Map<Int, PlantDescription> = emptyMap()
    private var nameToId: Map<String, Int> = emptyMap()
    private var isLoaded = false

    /**
     * Loading runs synchronously in the constructor, so the first getInstance call pays for
     * reading and parsing the asset. If that fails the instance keeps empty maps and is never
     * rebuilt.
     */
    init {
        loadDescriptions()
    }

    /**
     * Load plant descriptions from JSON asset
     */
    private fun loadDescriptions() {
        try {
            AppLogger.d(TAG, "📖 Loading plant descriptions from $DESCRIPTIONS_FILE")
            context.assets.open(DESCRIPTIONS_FILE).use { inputStream ->
                val jsonString = inputStream.bufferedReader().use { it.readText() }
                val container = Gson().fromJson(jsonString, PlantDescriptionsContainer::class.java)

                // Build ID-based lookup map
                val idMap = mutableMapOf<Int, PlantDescription>()
                // Build name-based lookup map for fuzzy matching
                val nameMap = mutableMapOf<String, Int>()

                // A duplicate cmsId or name replaces the earlier entry, so the last one in the
                // file wins.
                container.plants.forEach { plant ->
                    idMap[plant.cmsId] = plant
                    // Map by common name (lowercase for case-insensitive lookup)
                    nameMap[plant.name.lowercase().trim()] = plant.cmsId
                    // Also map by botanical name
                    val botanicalLower = plant.botanicalName.lowercase().trim()
                    // An empty key would make every search term "contain" it in the partial match
                    // of getDescription(name), so empty botanical names are left out.
                    if (botanicalLower.isNotEmpty()) {
                        nameMap[botanicalLower] = plant.cmsId
                    }
                }

                // The maps are assigned only after the whole file is parsed, so a failure partway
                // leaves them empty rather than half filled.
                descriptions = idMap
                nameToId = nameMap
                isLoaded = true

                AppLogger.d(TAG, "✅ Loaded ${descriptions.size} plant descriptions")
            }
        } catch (e: Exception) {
            // Errors are logged and swallowed; callers see this through isReady being false.
            AppLogger.e(TAG, "❌ Failed to load plant descriptions: ${e.message}", e)
        }
    }

    /**
     * Check if descriptions are loaded
     */
    val isReady: Boolean
        get() = isLoaded && descriptions.isNotEmpty()

    /**
     * Get description count
     */
    fun getCount(): Int = descriptions.size

    /**
     * Get plant description by cmsId
     * @param cmsId The CMS content ID of the plant
     * @return PlantDescription or null if not found
     */
    fun getDescription(cmsId: Int): PlantDescription? {
        return descriptions[cmsId]
    }

    /**
     * Get plant description by name (fuzzy matching)
     * Tries exact match first, then partial matches
     * @param name Plant name to look up
     * @return PlantDescription or null if not found
     */
    fun getDescription(name: String): PlantDescription? {
        // Normalized the same way as the keys built in loadDescriptions.
        val normalizedName = name.lowercase().trim()

        // Try exact match first
        nameToId[normalizedName]?.let { id ->
            return descriptions[id]
        }

        // Try partial match (name contains the search term or vice versa)
        for ((key, id) in nameToId) {
            // Containment works both ways: "rose" matches the key "desert rose", and "rose plant"
            // matches "rose". The first hit in insertion order wins, and a blank name matches the
            // first key.
            if (key.contains(normalizedName) || normalizedName.contains(key)) {
                return descriptions[id]
            }
        }

        return null
    }

    /**
     * Get description for a Plant object
     * First tries cmsId, then falls back to PlantImageArchive to get cmsId from modelClassId,
     * then tries name-based lookup
     * @param plant Plant object from detection results
     * @return PlantDescription or null if not found
     */
    fun getDescription(plant: Plant): PlantDescription? {
        // Try direct cmsId lookup first
        plant.cmsId?.let { cmsId ->
            descriptions[cmsId]?.let { description ->
                AppLogger.d(TAG, "📖 Found description for ${plant.name} via cmsId: $cmsId")
                return description
            }
        }

        // Fall back to image archive lookup using modelClassId
        plant.modelClassId?.let { modelClassId ->
            val archive = PlantImageArchive.getInstance(context)
            // A missing archive entry, or one with no cmsId, falls through to the name lookup
            // below.
            val imageInfo = archive.getImageInfoById(modelClassId)
            imageInfo?.cmsId?.let { cmsId ->
                descriptions[cmsId]?.let { description ->
                    AppLogger.d(TAG, "📖 Found description for ${plant.name} via modelClassId -> cmsId: $cmsId")
                    return description
                }
            }
        }

        // Try name-based lookup with scientific name, then with plant name
        (getDescription(plant.scientificName) ?: getDescription(plant.name))?.let { description ->
            AppLogger.d(TAG, "📖 Found description for ${plant.name} via name lookup")
            return description
        }

        AppLogger.w(TAG, "⚠️ No description found for ${plant.name}")
        return null
    }

    /**
     * Get description by model class ID
     * @param modelId The model class ID
     * @return PlantDescription or null if not found
     */
    fun getDescriptionByModelId(modelId: String): PlantDescription? {
        val archive = PlantImageArchive.getInstance(context)
        val imageInfo = archive.getImageInfoById(modelId)
        // Null when the archive has no entry for modelId, the entry has no cmsId, or that cmsId
        // has no description.
        return imageInfo?.cmsId?.let { descriptions[it] }
    }

    /**
     * Get all descriptions
     * @return List of all plant descriptions
     */
    fun getAllDescriptions(): List<PlantDescription> {
        // Returns a new list, so callers cannot change the map through it.
        return descriptions.values.toList()
    }

    /**
     * Search descriptions by keyword
     * Matches against name and botanical name
     * @param keyword Search keyword
     * @return List of matching descriptions
     */
    fun search(keyword: String): List<PlantDescription> {
        // A blank keyword matches every description.
        val normalizedKeyword = keyword.lowercase().trim()
        return descriptions.values.filter { description ->
            description.name.lowercase().contains(normalizedKeyword) ||
            description.botanicalName.lowercase().contains(normalizedKeyword)
        }
    }
}
