/*
 * Lets JVM tests drive code whose results arrive on Robolectric's main looper. Bridge promises are
 * awaited by idling that looper, and the placeholder video's frames are handed to the
 * MediaMetadataRetriever shadow under the archive's own file path.
 */
package com.dorlania.plantappandroidframework

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.dorlania.plantappandroidframework.core.PlantImageArchive
import com.facebook.react.bridge.Promise
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Runs the main looper until [done] holds: listener callbacks and completions are posted there. */
fun idleMainLooperUntil(done: () -> Boolean) {
    // Gives up after 20 seconds without failing, and callers then fail on the unfinished result.
    val deadline = System.currentTimeMillis() + 20_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        // Idles at least once even when done already holds; the sleep lets background threads post
        // work before the next check.
        Thread.sleep(5)
    } while (!done() && System.currentTimeMillis() < deadline)
    // Runs whatever was posted after the check passed, such as callbacks queued behind a
    // completion.
    shadowOf(Looper.getMainLooper()).idle()
}

fun solidBitmap(colour: Int, width: Int = 120, height: Int = 90): Bitmap =
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }

/** The colour of each frame of the placeholder video, src/main/assets/cms_archive_android.mp4. */
val PLACEHOLDER_FRAME_COLOURS = listOf(
    Color.rgb(220, 40, 40), Color.rgb(220, 40, 40), Color.rgb(220, 40, 40),
    Color.rgb(40, 160, 60), Color.rgb(40, 160, 60),
    Color.rgb(240, 210, 40), Color.rgb(240, 210, 40), Color.rgb(240, 210, 40),
    Color.rgb(240, 240, 240), Color.rgb(240, 240, 240)
)

/**
 * The device's part: Robolectric's MediaMetadataRetriever returns the frames its shadow is given,
 * one a second of the archive's cached copy of the video.
 */
fun givePlaceholderVideoFrames(context: Context, width: Int = 160, height: Int = 120) {
    // The archive is a singleton that keeps the cache path of the test that first made it.
    val archive = PlantImageArchive.getInstance(context)
    // The shadow matches frames by path, so the archive's private videoFile is read by reflection
    // to get the exact one.
    val video = PlantImageArchive::class.java.getDeclaredField("videoFile").apply { isAccessible = true }.get(archive) as File
    // Frame i sits at i seconds, given in microseconds, so the green fourth frame is at 3,000,000.
    PLACEHOLDER_FRAME_COLOURS.forEachIndexed { index, colour ->
        ShadowMediaMetadataRetriever.addFrame(
            DataSource.toDataSource(video.absolutePath), index * 1_000_000L, solidBitmap(colour, width, height)
        )
    }
}

/** Calls a bridge method as JavaScript would and waits for what its promise resolves with. */
fun resolve(method: (Promise) -> Unit): Any? {
    val value = CompletableFuture<Any?>()
    method(Promise { value.complete(it) })
    idleMainLooperUntil { value.isDone }
    // A zero timeout makes get() throw at once if the idle loop gave up, instead of blocking.
    return value.get(0, TimeUnit.SECONDS)
}
