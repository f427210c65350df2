/*
 * Covers how care descriptions are found: by cmsId, from a Plant by model class or by label or
 * name, by botanical name, and through the service's search, model-id and category getters.
 */
package com.dorlania.plantappandroidframework.core

import com.dorlania.plantappandroidframework.api.PlantAppAPI
import com.dorlania.plantappandroidframework.models.Plant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlantDescriptionServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val api = PlantAppAPI(app)
    private val service = PlantDescriptionService.getInstance(app)

    private fun plant(name: String, scientificName: String, modelClassId: String? = null) =
        Plant(name = name, scientificName = scientificName, confidence = 0.9, modelClassId = modelClassId)

    @Test
    fun careDescriptionOfAPlant() {
        val rose = api.getPlantDescription(101)!!
        assertEquals("Rosa gallica", rose.botanicalName)
        assertEquals("Water deeply once or twice a week, keeping the leaves dry.", rose.getWater()?.description)

        // A model class id alone is enough, since "2" gives 103 despite the "?" names. Without
        // one, a matching scientific label or a matching common name finds the entry.
        assertEquals(103, api.getPlantDescription(plant("?", "?", modelClassId = "2"))?.cmsId)
        assertEquals(105, api.getPlantDescription(plant("Lily", "peace lily, Spathiphyllum wallisii"))?.cmsId)
        assertEquals(102, api.getPlantDescription(plant("Snake plant", "unlisted label"))?.cmsId)
        assertEquals(103, api.getPlantDescription("Helianthus annuus")?.cmsId)
        assertNull(api.getPlantDescription(999))
        // A plant with no id and no known label or name gives null.
        assertNull(api.getPlantDescription(plant("Saguaro", "Carnegiea gigantea")))
    }

    @Test
    fun serviceSearchModelIdAndCategories() {
        // Search trims the query and ignores case.
        assertEquals(listOf("Peace Lily"), service.search(" LILY ").map { it.name })
        assertEquals(5, service.getAllDescriptions().size)
        assertEquals("Peace Lily", service.getDescriptionByModelId("4")?.name)
        assertNull(service.getDescriptionByModelId("99"))

        val snakePlant = service.getDescription(102)!!
        // Categories differ per plant: the snake plant has Light instead of Sunlight, and
        // getPropagation finds both the propagating and the propagation names.
        assertNull(snakePlant.getSunlight())
        assertEquals("Light", snakePlant.getLight()?.title)
        assertEquals("propagating", snakePlant.getPropagation()?.name)
        assertEquals("propagation", service.getDescription(104)?.getPropagation()?.name)
    }
}
