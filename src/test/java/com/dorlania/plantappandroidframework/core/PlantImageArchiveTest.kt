/*
 * Covers reference images cut from frames of the placeholder video. It tests lookups by model
 * class id, name, cmsId and Plant, the synchronous and callback forms, the counts, and how crop
 * sizes follow frame size. Each test first registers the frames, which the archive reads through
 * MediaMetadataRetriever.
 */
package com.dorlania.plantappandroidframework.core

import android.graphics.Bitmap
import com.dorlania.plantappandroidframework.PLACEHOLDER_FRAME_COLOURS
import com.dorlania.plantappandroidframework.api.PlantAppAPI
import com.dorlania.plantappandroidframework.givePlaceholderVideoFrames
import com.dorlania.plantappandroidframework.models.Plant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlantImageArchiveTest {

    private val app = RuntimeEnvironment.getApplication()
    private val api = PlantAppAPI(app)
    private val archive = PlantImageArchive.getInstance(app)

    private fun plant(scientificName: String, modelClassId: String? = null) =
        Plant(name = scientificName, scientificName = scientificName, confidence = 0.9, modelClassId = modelClassId)

    private fun sizes(images: List<Bitmap>) = images.map { it.width to it.height }

    /**
     * Blocks on a latch without idling the main looper, so it returns only if the completion does
     * not wait on main-looper work.
     */
    private fun await(load: ((List<Bitmap>) -> Unit) -> Unit): List<Bitmap> {
        val done = CountDownLatch(1)
        var images = emptyList<Bitmap>()
        load { images = it; done.countDown() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        return images
    }

    @Test
    fun referenceImagesOfAPlant() {
        givePlaceholderVideoFrames(app)
        val rose = plant("red rose, Rosa gallica", modelClassId = "0")

        val images = api.getImages(rose, maxImages = 2)
        // Two of class "0"'s images: a 160x120 full frame and a 120x120 square whose centre pixel
        // keeps the first frame's colour.
        assertEquals(listOf(160 to 120, 120 to 120), sizes(images))
        assertEquals(PLACEHOLDER_FRAME_COLOURS[0], images[1].getPixel(60, 60))
        // Without a limit all three images come back; the third is a 160x90 crop.
        assertEquals(listOf(160 to 120, 120 to 120, 160 to 90), sizes(await { api.getImagesAsync(rose, completion = it) }))
        assertTrue(api.hasImages(rose))
        assertEquals(101, api.getImageInfo(rose)?.cmsId)
    }

    @Test
    fun apiFallsBackToTheNameAndReportsMissingImages() {
        givePlaceholderVideoFrames(app)
        // An unknown model class id falls back to the scientific label, which finds the sunflower,
        // class "2".
        val sunflowerByName = plant("sunflower, Helianthus annuus", modelClassId = "99")
        assertEquals(3, api.getImages(sunflowerByName).size)
        assertTrue(api.hasImages(sunflowerByName))
        assertEquals("2", api.getImageInfo(sunflowerByName)?.modelId)

        // Class "3" is known but has no images, so its info exists with isAvailable false; the
        // unknown plant below gets null info.
        val hydrangea = plant("blue hydrangea, Hydrangea macrophylla", modelClassId = "3")
        assertEquals(emptyList<Bitmap>(), api.getImages(hydrangea))
        assertFalse(api.hasImages(hydrangea))
        assertEquals(false, api.getImageInfo(hydrangea)?.isAvailable)

        val unknown = plant("saguaro cactus")
        assertEquals(emptyList<Bitmap>(), api.getImages(unknown))
        assertFalse(api.hasImages(unknown))
        assertNull(api.getImageInfo(unknown))
    }

    @Test
    fun archiveLooksUpByIdNameAndCmsId() {
        givePlaceholderVideoFrames(app)

        assertEquals(2, archive.getImagesById("1").size)
        // Name lookups ignore case and match part of a label, as "trifasciata" alone shows.
        assertEquals(2, archive.getImagesByName("Dracaena Trifasciata").size)
        assertEquals(listOf(90 to 120), sizes(archive.getImagesByName("trifasciata", maxImages = 1)))
        assertEquals(listOf(120 to 120), sizes(archive.getImagesByCmsId(105, maxImages = 1)))
        assertEquals(emptyList<Bitmap>(), archive.getImagesByCmsId(999))
        assertEquals("2", archive.getImageInfoByCmsId(103)?.modelId)
        assertEquals(3, await { archive.getImagesByNameAsync("Helianthus annuus", completion = it) }.size)
        assertEquals(1, await { archive.getImagesByIdAsync("4", 1, it) }.size)
        // Four classes have images, with class "3" empty, and their counts add up to the ten
        // frames: 3 + 2 + 3 + 2.
        assertEquals(4, archive.getAvailableClassCount())
        assertEquals(10, archive.getTotalImageCount())
    }

    @Test
    fun smallerFramesScaleTheCropDown() {
        givePlaceholderVideoFrames(app, width = 80, height = 60)

        // Frames half the size give crops half the size: 80x60, 60x60 and 80x45 against 160x120,
        // 120x120 and 160x90.
        assertEquals(listOf(80 to 60, 60 to 60, 80 to 45), sizes(archive.getImagesById("0")))
    }
}
