/*
 * Looks up plant entries in a bundled JSON mapping and decodes the matching frames of a bundled
 * video into Bitmaps. A single process-wide instance reads the mapping and copies the video into
 * the cache directory once, in its constructor, and every later query reads that state without
 * loading again. Lookups by name, model ID or CMS ID all resolve to a PlantImageInfo holding frame
 * indices and per-frame dimensions, which the getImages methods pass to extractFrames. Frames are
 * decoded with MediaMetadataRetriever. If any frame fails, the whole batch is redone frame by
 * frame with MediaExtractor and MediaCodec, and each frame is then cropped from its top-left
 * corner to its stored size.
 */
package com.dorlania.plantappandroidframework.core

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import com.dorlania.plantappandroidframework.utils.AppLogger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileOutputStream

/**
 * Smart archive for plant images with fuzzy name matching and CMS ID lookup
 *
 * Supports querying by:
 *   - Model ID (key of model_id_to_frames)
 *   - Plant name (fuzzy matched via name_to_model_id)
 *   - CMS ID (cms_id stored in model_id_to_frames)
 *
 * Uses plant_image_mapping.json to map names → Model IDs → frames of the bundled video
 */
class PlantImageArchive private constructor(private val context: Context) {

    /**
     * Null when the asset is missing or fails to parse; every lookup then returns null and every
     * image query returns an empty list.
     */
    private var mapping: PlantImageMapping? = null
    /**
     * Cached copy of the video asset; MediaMetadataRetriever and MediaExtractor are both given its
     * absolute path.
     */
    private var videoFile: File? = null
    /**
     * Keys are mapping names lowercased and trimmed, so " Rose" and "rose" collapse into one key
     * and the later entry in the JSON wins.
     */
    private var nameToIdLookup: Map<String, String> = emptyMap()
    /**
     * Set only after the video step succeeds, whether or not the mapping loaded.
     */
    private var isInitialized = false

    companion object {
        private const val TAG = "PlantImageArchive"
        private const val MAPPING_FILE = "plant_image_mapping.json"
        private const val VIDEO_FILE = "cms_archive_android.mp4"
        private const val VIDEO_FRAME_RATE = 1.0 // 1 FPS extraction rate

        /**
         * Volatile so that a thread reading instance outside the lock sees a fully constructed
         * object.
         */
        @Volatile
        private var instance: PlantImageArchive? = null

        /**
         * Get singleton instance of PlantImageArchive
         */
        fun getInstance(context: Context): PlantImageArchive {
            // Double-checked locking: the second null check inside the lock stops two threads that
            // both missed the fast path from building two archives, and the application context is
            // stored so the singleton does not keep an Activity alive.
            return instance ?: synchronized(this) {
                instance ?: PlantImageArchive(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    init {
        // Loading runs synchronously in the constructor, so the first getInstance call reads the
        // JSON asset and may copy the whole video file on the calling thread.
        loadResources()
    }

    /**
     * Load mapping JSON and prepare the video file in the cache
     */
    private fun loadResources() {
        // The mapping and the video are loaded in separate try blocks, so a failure in one leaves
        // the other usable; isReady needs both.
        try {
            // Load mapping JSON from assets
            val mappingJson = context.assets.open(MAPPING_FILE)
                .bufferedReader()
                .use { it.readText() }

            // Gson fills the private data classes below, using the SerializedName keys for the
            // snake_case JSON fields.
            mapping = Gson().fromJson(mappingJson, PlantImageMapping::class.java)
            AppLogger.d(TAG, "✅ Mapping loaded: ${mapping?.metadata?.matchedClasses ?: 0} plant classes")

            // Build name-to-ID lookup for fuzzy matching
            nameToIdLookup = mapping?.nameToModelId?.entries?.associate { (plantName, modelId) ->
                plantName.lowercase().trim() to modelId
            } ?: emptyMap()

            AppLogger.d(TAG, "✅ Built name index: ${nameToIdLookup.size} entries")

        } catch (e: Exception) {
            // On failure mapping stays null and nameToIdLookup stays empty, but the video step
            // below still runs.
            AppLogger.w(TAG, "⚠️ Failed to load mapping: ${e.message}")
        }

        try {
            // Copy video file from assets to cache for file access
            val cacheVideoFile = File(context.cacheDir, VIDEO_FILE)

            // An existing cache file is reused without being compared to the asset, so the copy
            // happens once for the life of the cache; once the cache is cleared, the next new
            // instance copies it again.
            if (!cacheVideoFile.exists()) {
                context.assets.open(VIDEO_FILE).use { input ->
                    FileOutputStream(cacheVideoFile).use { output ->
                        input.copyTo(output)
                    }
                }
                AppLogger.d(TAG, "✅ Video copied to cache: ${cacheVideoFile.absolutePath}")
            }

            // Only reached when the file already existed or the copy finished without throwing.
            videoFile = cacheVideoFile
            isInitialized = true
            AppLogger.d(TAG, "✅ Video archive loaded")

        } catch (e: Exception) {
            AppLogger.w(TAG, "⚠️ Failed to load video: ${e.message}")
        }
    }

    /**
     * Check if archive is ready
     */
    fun isReady(): Boolean {
        // True only when both the mapping step and the video step succeeded.
        return isInitialized && mapping != null && videoFile != null
    }

    /**
     * Get plant image info by name (fuzzy matching)
     */
    fun getImageInfoByName(name: String): PlantImageInfo? {
        // The local val shadows the field, so the smart-cast non-null mapping is used throughout.
        val mapping = mapping ?: return null
        // Uses the same normalization as the lookup keys, so "  ROSE " finds the key "rose".
        val normalizedName = name.lowercase().trim()

        // 1. Exact match
        val exactMatch = nameToIdLookup[normalizedName]
        // An exact key whose model ID has no entry in modelIdToFrames falls through to the fuzzy
        // scan instead of returning null.
        if (exactMatch != null) {
            mapping.modelIdToFrames[exactMatch]?.let { plantInfo ->
                return PlantImageInfo(
                    plantName = plantInfo.plantName,
                    modelId = exactMatch,
                    frameIndices = plantInfo.frameIndices,
                    frameDimensions = plantInfo.frameDimensions?.map { Pair(it.width, it.height) },
                    imagesCount = plantInfo.imagesCount,
                    isAvailable = plantInfo.matched && plantInfo.imagesCount > 0,
                    cmsId = plantInfo.cmsId
                )
            }
        }

        // 2. Fuzzy match (either name contains the other)
        for ((candidateName, modelId) in nameToIdLookup) {
            // Matches substrings in either direction: input "rose" matches key "desert rose", and
            // input "rose bush" matches key "rose". The first matching entry in the lookup's
            // iteration order wins, and an empty input matches the first key, because every string
            // contains "".
            if (!candidateName.contains(normalizedName) && !normalizedName.contains(candidateName)) {
                continue
            }

            // Candidates whose model ID lacks a frames entry are skipped and the scan goes on.
            mapping.modelIdToFrames[modelId]?.let { plantInfo ->
                return PlantImageInfo(
                    plantName = plantInfo.plantName,
                    modelId = modelId,
                    frameIndices = plantInfo.frameIndices,
                    frameDimensions = plantInfo.frameDimensions?.map { Pair(it.width, it.height) },
                    imagesCount = plantInfo.imagesCount,
                    isAvailable = plantInfo.matched && plantInfo.imagesCount > 0,
                    cmsId = plantInfo.cmsId
                )
            }
        }

        // Reached when there is no exact hit and no substring hit with a frames entry.
        return null
    }

    /**
     * Get plant image info by Model ID
     */
    fun getImageInfoById(modelId: String): PlantImageInfo? {
        val mapping = mapping ?: return null

        // isAvailable is true only for entries marked matched that also report at least one image,
        // so an entry can be returned and still be unavailable.
        return mapping.modelIdToFrames[modelId]?.let { plantInfo ->
            PlantImageInfo(
                plantName = plantInfo.plantName,
                modelId = modelId,
                frameIndices = plantInfo.frameIndices,
                frameDimensions = plantInfo.frameDimensions?.map { Pair(it.width, it.height) },
                imagesCount = plantInfo.imagesCount,
                isAvailable = plantInfo.matched && plantInfo.imagesCount > 0,
                cmsId = plantInfo.cmsId
            )
        }
    }

    /**
     * Get plant image info by CMS ID (direct lookup via model_id_to_frames)
     */
    fun getImageInfoByCmsId(cmsId: Int): PlantImageInfo? {
        // Scans modelIdToFrames linearly and returns the first entry whose cmsId equals the
        // argument; entries with a null cmsId never match.
        val mapping = mapping ?: return null

        // Find plant with matching cms_id in model_id_to_frames
        val (modelId, plantInfo) = mapping.modelIdToFrames.entries
            .firstOrNull { it.value.cmsId == cmsId }
            ?: return null

        // No name index is involved here, so this lookup works even when name_to_model_id lacks
        // the plant.
        return PlantImageInfo(
            plantName = plantInfo.plantName,
            modelId = modelId,
            frameIndices = plantInfo.frameIndices,
            frameDimensions = plantInfo.frameDimensions?.map { Pair(it.width, it.height) },
            imagesCount = plantInfo.imagesCount,
            isAvailable = plantInfo.matched && plantInfo.imagesCount > 0,
            cmsId = plantInfo.cmsId
        )
    }

    /**
     * Get plant images by CMS ID (synchronous)
     */
    fun getImagesByCmsId(cmsId: Int, maxImages: Int? = null): List<Bitmap> {
        AppLogger.d(TAG, "🔍 getImagesByCmsId() called with cmsId: $cmsId")

        val info = getImageInfoByCmsId(cmsId)
        if (info == null) {
            AppLogger.w(TAG, "⚠️ No plant found for CMS ID: $cmsId")
            return emptyList()
        }

        AppLogger.d(TAG, "✅ Found: plantName='${info.plantName}', modelId=${info.modelId}, cmsId=${info.cmsId}, imagesCount=${info.imagesCount}")

        // Frames are extracted even when isAvailable is false; with empty frameIndices the result
        // is an empty list.
        return extractFrames(info.frameIndices, info.frameDimensions, maxImages)
    }

    /**
     * Get plant images by name (synchronous)
     */
    fun getImagesByName(name: String, maxImages: Int? = null): List<Bitmap> {
        AppLogger.d(TAG, "🔍 getImagesByName() called with name: '$name'")

        val info = getImageInfoByName(name)
        if (info == null) {
            AppLogger.w(TAG, "⚠️ No plant found for name: '$name'")
            return emptyList()
        }

        AppLogger.d(TAG, "✅ Found: plantName='${info.plantName}', modelId=${info.modelId}, cmsId=${info.cmsId}, imagesCount=${info.imagesCount}")

        return extractFrames(info.frameIndices, info.frameDimensions, maxImages)
    }

    /**
     * Get plant images by Model ID (synchronous)
     */
    fun getImagesById(modelId: String, maxImages: Int? = null): List<Bitmap> {
        AppLogger.d(TAG, "🔍 getImagesById() called with modelId: $modelId")

        val info = getImageInfoById(modelId)
        if (info == null) {
            AppLogger.w(TAG, "⚠️ No plant found for model ID: $modelId")
            return emptyList()
        }

        AppLogger.d(TAG, "✅ Found: plantName='${info.plantName}', modelId=${info.modelId}, cmsId=${info.cmsId}, imagesCount=${info.imagesCount}")

        return extractFrames(info.frameIndices, info.frameDimensions, maxImages)
    }

    /**
     * Get plant images by name asynchronously
     */
    fun getImagesByNameAsync(
        name: String,
        maxImages: Int? = null,
        completion: (List<Bitmap>) -> Unit
    ) {
        // Each call starts a new plain thread and calls completion on that background thread, so
        // callers that touch views must switch to the main thread themselves.
        Thread {
            val images = getImagesByName(name, maxImages)
            completion(images)
        }.start()
    }

    /**
     * Get plant images by Model ID asynchronously
     */
    fun getImagesByIdAsync(
        modelId: String,
        maxImages: Int? = null,
        completion: (List<Bitmap>) -> Unit
    ) {
        Thread {
            val images = getImagesById(modelId, maxImages)
            completion(images)
        }.start()
    }

    /**
     * Extract frames from video at given indices (frame-number-based)
     * Uses MediaMetadataRetriever, falls back to MediaCodec, crops frames to original dimensions
     */
    private fun extractFrames(
        frameIndices: List<Int>,
        frameDimensions: List<Pair<Int, Int>>?,
        maxImages: Int?
    ): List<Bitmap> {
        // Null when the video step in loadResources failed.
        val file = videoFile
        if (file == null) {
            AppLogger.w(TAG, "⚠️ Video file not available")
            return emptyList()
        }

        val bitmaps = mutableListOf<Bitmap>()
        // maxImages trims indices and dimensions to the same prefix so they stay aligned by
        // position: maxImages 2 with indices [4, 9, 15] gives [4, 9]. It must not be negative,
        // because take rejects a negative count.
        val limitedIndices = if (maxImages != null) frameIndices.take(maxImages) else frameIndices
        val limitedDimensions = if (maxImages != null) {
            frameDimensions?.take(maxImages)
        } else {
            frameDimensions
        }

        // Try MediaMetadataRetriever first
        var needsMediaCodecFallback = false
        // Created outside the try so the finally block can always release it.
        val metadataRetriever = MediaMetadataRetriever()

        try {
            // Set data source
            metadataRetriever.setDataSource(file.absolutePath)

            val durationStr = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // The duration is only logged; a missing or unparsable value shows as 0.
            val durationMs = durationStr?.toLongOrNull() ?: 0L
            AppLogger.d(TAG, "📹 Video duration: ${durationMs}ms")

            // position indexes the dimensions list, while frameIndex picks the time in the video.
            for ((position, frameIndex) in limitedIndices.withIndex()) {
                // Each frame index is read as whole seconds, one frame per second, so index 7
                // becomes 7,000,000 microseconds.
                val timeUs = frameIndex.toLong() * 1_000_000L
                try {
                    // OPTION_CLOSEST asks for the frame nearest the time, not only a sync frame.
                    val rawBitmap = metadataRetriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
                    // A single null here, or an exception below, abandons this pass; the frames
                    // decoded so far are discarded and the fallback decodes every index again.
                    if (rawBitmap == null) {
                        AppLogger.w(TAG, "⚠️ MediaMetadataRetriever returned null for frame $frameIndex at ${timeUs}us, will try MediaCodec fallback")
                        needsMediaCodecFallback = true
                        break
                    }

                    val croppedBitmap = cropFrameBitmap(
                        rawBitmap,
                        limitedDimensions?.getOrNull(position),
                        frameIndex
                    )
                    bitmaps.add(croppedBitmap)
                } catch (e: Exception) {
                    AppLogger.w(TAG, "⚠️ Error extracting frame $frameIndex: ${e.message}")
                    needsMediaCodecFallback = true
                    break
                }
            }

            // Logged only when every requested frame came through this pass.
            if (!needsMediaCodecFallback) {
                AppLogger.d(TAG, "✅ Extracted ${bitmaps.size}/${limitedIndices.size} frames (MediaMetadataRetriever)")
            }
        } catch (e: Exception) {
            AppLogger.e(TAG, "❌ Error setting up MediaMetadataRetriever: ${e.message}")
            // Covers setDataSource failing, for example when the cache file cannot be opened.
            needsMediaCodecFallback = true
        } finally {
            // Runs in finally, so the retriever is released whether the pass succeeded, broke out
            // early or threw.
            try {
                metadataRetriever.release()
            } catch (e: Exception) {
                AppLogger.w(TAG, "⚠️ Error releasing retriever: ${e.message}")
            }
        }

        // Fallback to MediaCodec if MediaMetadataRetriever failed
        if (needsMediaCodecFallback) {
            // Clears partial results so the fallback output never mixes frames from both decoders.
            bitmaps.clear()
            AppLogger.d(TAG, "🔄 Falling back to MediaCodec for frame extraction")

            // Unlike the first pass, a failure here skips only that frame. The result can
            // therefore be shorter than limitedIndices, and later bitmaps no longer sit at their
            // index's position.
            for ((position, frameIndex) in limitedIndices.withIndex()) {
                val timeUs = frameIndex.toLong() * 1_000_000L
                try {
                    // Opens a fresh extractor and decoder for every frame.
                    val bitmap = extractFrameWithMediaCodec(file, timeUs)
                    if (bitmap != null) {
                        val cropped = cropFrameBitmap(
                            bitmap,
                            limitedDimensions?.getOrNull(position),
                            frameIndex
                        )
                        bitmaps.add(cropped)
                    } else {
                        AppLogger.w(TAG, "⚠️ MediaCodec also failed to extract frame $frameIndex at ${timeUs}us")
                    }
                } catch (e: Exception) {
                    AppLogger.w(TAG, "⚠️ Error in MediaCodec extraction for frame $frameIndex: ${e.message}")
                }
            }

            AppLogger.d(TAG, "✅ Extracted ${bitmaps.size}/${limitedIndices.size} frames (MediaCodec fallback)")
        }

        // Empty when there is no video, there are no indices, or every frame failed.
        return bitmaps
    }

    /**
     * Crop frame bitmap to original dimensions and log debug info
     */
    private fun cropFrameBitmap(
        rawBitmap: Bitmap,
        requestedDimension: Pair<Int, Int>?,
        frameIndex: Int
    ): Bitmap {
        AppLogger.d(TAG, "🔧 Frame $frameIndex: bitmap=${rawBitmap.width}x${rawBitmap.height}, dim=$requestedDimension")

        // Without a stored dimension the frame is returned uncropped.
        return if (requestedDimension != null) {
            val scaleRatioW = rawBitmap.width.toFloat() / requestedDimension.first.toFloat()
            val scaleRatioH = rawBitmap.height.toFloat() / requestedDimension.second.toFloat()
            // Caps the scale at 1 so a target is never enlarged beyond its stored size, and
            // shrinks it when the decoded frame is smaller on either side.
            val scaleRatio = minOf(1.0f, minOf(scaleRatioW, scaleRatioH))

            // Example: raw 640x480 with target 1000x300 gives ratios 0.64 and 1.6, a scale of 0.64
            // and a 640x192 crop; raw 640x640 with target 400x300 gives a scale of 1.0 and a
            // 400x300 crop.
            val croppedWidth = (requestedDimension.first.toFloat() * scaleRatio).toInt()
            val croppedHeight = (requestedDimension.second.toFloat() * scaleRatio).toInt()

            // When the scaled target equals or exceeds the raw frame on both sides, the raw bitmap
            // is returned as is: raw 640x480 with target 800x600 gives a scale of 0.8 and 640x480.
            if (croppedWidth < rawBitmap.width || croppedHeight < rawBitmap.height) {
                AppLogger.d(TAG, "   ✂️ Cropping to ${croppedWidth}x${croppedHeight} (target: ${requestedDimension.first}x${requestedDimension.second}, scale: $scaleRatio)")
                // Crops from the top-left corner. The scale never exceeds either raw ratio, so the
                // scaled size fits inside the raw bitmap.
                val cropped = Bitmap.createBitmap(rawBitmap, 0, 0, croppedWidth, croppedHeight)
                AppLogger.d(TAG, "   ✅ Result: ${cropped.width}x${cropped.height}")
                cropped
            } else {
                AppLogger.d(TAG, "   ⏭️ No crop needed")
                rawBitmap
            }
        } else {
            rawBitmap
        }
    }

    /**
     * Extract single frame using MediaCodec (fallback)
     */
    private fun extractFrameWithMediaCodec(videoFile: File, timeUs: Long): Bitmap? {
        // Returns the decoded Bitmap or null; every failure is logged and turned into null rather
        // than thrown.
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null

        try {
            extractor.setDataSource(videoFile.absolutePath)

            // Find video track
            var videoTrackIndex = -1
            var videoFormat: MediaFormat? = null

            // Uses the first track whose MIME type starts with "video/"; tracks without a MIME
            // entry are skipped.
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/")) {
                    videoTrackIndex = i
                    videoFormat = format
                    break
                }
            }

            if (videoTrackIndex == -1 || videoFormat == null) {
                AppLogger.e(TAG, "❌ No video track found in file")
                return null
            }

            val mime = videoFormat.getString(MediaFormat.KEY_MIME) ?: return null
            // The width and height from the track format size the output Bitmap in imageToBitmap.
            val width = videoFormat.getInteger(MediaFormat.KEY_WIDTH)
            val height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT)
            AppLogger.d(TAG, "🎬 MediaCodec: track=$videoTrackIndex, mime=$mime, size=${width}x${height}")

            extractor.selectTrack(videoTrackIndex)
            // SEEK_TO_CLOSEST_SYNC moves to the sync sample nearest timeUs, so the decoded frame
            // is that key frame and its time can differ from the requested one.
            extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

            AppLogger.d(TAG, "🎬 MediaCodec: seeked to ${timeUs}us, sampleTime=${extractor.sampleTime}us")

            // Create decoder
            codec = MediaCodec.createDecoderByType(mime)
            // Requesting YUV420Flexible lets getOutputImage return a three-plane YUV image that
            // imageToBitmap can read.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            // No surface is passed, so output stays in buffers that can be read as Images.
            codec.configure(videoFormat, null, null, 0)
            codec.start()

            // Decode frame
            var resultBitmap: Bitmap? = null
            val info = MediaCodec.BufferInfo()
            var extractorDone = false
            var sampleQueued = false
            var outputDone = false

            // Loops until a frame is converted or the decoder signals end of stream; a dequeue
            // that comes back empty simply retries after its 10 ms timeout.
            while (!outputDone) {
                // Feed input
                if (!extractorDone) {
                    val inputIndex = codec.dequeueInputBuffer(10_000L)
                    if (inputIndex >= 0) {
                        // If the buffer cannot be fetched, continue skips output polling for this
                        // round.
                        val inputBuffer = codec.getInputBuffer(inputIndex) ?: continue
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)

                        // Only one sample is ever decoded. Once sampleQueued is set, the next free
                        // input buffer carries end of stream instead, and the sample just read
                        // into it is dropped.
                        if (sampleSize < 0 || sampleQueued) {
                            codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            extractorDone = true
                        } else {
                            // The sample's own timestamp and flags go with it, so the decoder
                            // treats a sync sample as a key frame.
                            codec.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, extractor.sampleFlags)
                            sampleQueued = true

                            // Queue EOS after getting this sample; with no buffer free yet, the
                            // next free one takes it
                            val eosIndex = codec.dequeueInputBuffer(10_000L)
                            // When no buffer frees within 10 ms, end of stream is sent on a later
                            // round through the branch above.
                            if (eosIndex >= 0) {
                                codec.queueInputBuffer(eosIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                extractorDone = true
                            }
                        }
                    }
                }

                // Get output
                val outputIndex = codec.dequeueOutputBuffer(info, 10_000L)
                if (outputIndex >= 0) {
                    if (info.size > 0) {
                        // Buffers with size 0, such as the end-of-stream buffer, carry no image
                        // and are skipped.
                        val image = codec.getOutputImage(outputIndex)
                        if (image != null) {
                            // The Image is closed after conversion, before its buffer goes back to
                            // the codec.
                            resultBitmap = imageToBitmap(image, width, height)
                            image.close()
                            AppLogger.d(TAG, "🎬 MediaCodec: decoded frame at ${info.presentationTimeUs}us → ${resultBitmap?.width}x${resultBitmap?.height}")
                        }
                    }
                    // Every dequeued output buffer is returned to the codec, including empty ones;
                    // render is false because there is no surface.
                    codec.releaseOutputBuffer(outputIndex, false)

                    // End of stream without a decoded image ends the loop with a null result.
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        outputDone = true
                    }

                    // We found what we need
                    if (resultBitmap != null) {
                        // Stops after the first image; later outputs are not drained before stop
                        // and release in the finally block.
                        outputDone = true
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val newFormat = codec.outputFormat
                    AppLogger.d(TAG, "🎬 MediaCodec: output format changed to $newFormat")
                }
            }

            return resultBitmap

        } catch (e: Exception) {
            AppLogger.e(TAG, "❌ MediaCodec extraction error: ${e.message}", e)
            return null
        } finally {
            // Each teardown call is wrapped on its own, so a failing stop still lets release run,
            // and the extractor is released even if the codec was never created.
            try {
                codec?.stop()
            } catch (e: Exception) {
                // ignore
            }
            try {
                codec?.release()
            } catch (e: Exception) {
                // ignore
            }
            try {
                extractor.release()
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * Convert Image (YUV) to Bitmap
     */
    private fun imageToBitmap(image: Image, width: Int, height: Int): Bitmap {
        // Expects three planes in Y, U, V order, as produced for the YUV420Flexible format
        // requested above.
        val planes = image.planes
        val yPlane = planes[0]
        val uPlane = planes[1]
        val vPlane = planes[2]

        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        // Row strides can exceed the width because of padding, so indices use strides rather than
        // width; the Y index treats the Y pixel stride as 1.
        val yRowStride = yPlane.rowStride
        val uvRowStride = uPlane.rowStride
        val uvPixelStride = uPlane.pixelStride

        // One packed ARGB int per pixel, in row-major order.
        val pixels = IntArray(width * height)

        for (row in 0 until height) {
            for (col in 0 until width) {
                val yIndex = row * yRowStride + col
                // Chroma is subsampled 2x2, so each block of four luma pixels shares one U and one
                // V sample: row 3, col 5 reads uvIndex = 1 * uvRowStride + 2 * uvPixelStride. Both
                // chroma buffers are indexed with the U plane's strides.
                val uvIndex = (row / 2) * uvRowStride + (col / 2) * uvPixelStride

                val y = (yBuffer.get(yIndex).toInt() and 0xFF)
                // Chroma bytes are read as unsigned and centred on zero by subtracting 128.
                val u = (uBuffer.get(uvIndex).toInt() and 0xFF) - 128
                val v = (vBuffer.get(uvIndex).toInt() and 0xFF) - 128

                // Each channel is clamped to 0..255; a pixel with y 100 and raw u and v of 128 (0
                // after centring) gives r = g = b = 100.
                val r = (y + (1.370705f * v).toInt()).coerceIn(0, 255)
                val g = (y - (0.337633f * u).toInt() - (0.698001f * v).toInt()).coerceIn(0, 255)
                val b = (y + (1.732446f * u).toInt()).coerceIn(0, 255)

                // Alpha is forced to 0xFF, so the Bitmap is fully opaque.
                pixels[row * width + col] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }

        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Get total number of available plant classes
     */
    fun getAvailableClassCount(): Int {
        // Reads the count stored in the mapping metadata rather than counting entries; 0 when the
        // mapping did not load.
        return mapping?.metadata?.matchedClasses ?: 0
    }

    /**
     * Get total number of images across all classes
     */
    fun getTotalImageCount(): Int {
        // Sums imagesCount over every entry, including entries not marked matched; 0 without a
        // mapping.
        return mapping?.modelIdToFrames?.values?.sumOf { it.imagesCount } ?: 0
    }

    // MARK: - Data Models

    /**
     * Result structure for plant image queries
     */
    data class PlantImageInfo(
        val plantName: String,          // Plant name from the mapping
        val modelId: String,            // Model ID (for lookup)
        val frameIndices: List<Int>,    // Frame indices in video
        val frameDimensions: List<Pair<Int, Int>>? = null,  // [(width, height), ...] - original frame dimensions
        val imagesCount: Int,           // Number of frames available
        val isAvailable: Boolean,       // Has video data
        val cmsId: Int? = null          // CMS database ID
    )

    /**
     * JSON mapping file structure
     */
    private data class PlantImageMapping(
        @SerializedName("model_id_to_frames")
        val modelIdToFrames: Map<String, PlantFrameInfo>,

        @SerializedName("name_to_model_id")
        val nameToModelId: Map<String, String>,

        val metadata: MappingMetadata
    )

    /**
     * Plant frame info in mapping JSON
     */
    private data class PlantFrameInfo(
        @SerializedName("plant_name")
        val plantName: String,

        @SerializedName("frame_indices")
        val frameIndices: List<Int>,                    // Which frames have this plant

        @SerializedName("frame_dimensions")
        val frameDimensions: List<FrameDimension>? = null,  // Original dimensions per frame

        @SerializedName("images_count")
        val imagesCount: Int,

        val matched: Boolean,

        @SerializedName("video_class_name")
        val videoClassName: String?,

        @SerializedName("cms_id")
        val cmsId: Int? = null
    )

    /**
     * Original frame dimension
     */
    private data class FrameDimension(
        val width: Int,

        val height: Int
    )

    /**
     * Metadata in mapping JSON
     */
    private data class MappingMetadata(
        @SerializedName("total_model_classes")
        val totalModelClasses: Int,

        @SerializedName("total_video_classes")
        val totalVideoClasses: Int,

        @SerializedName("matched_classes")
        val matchedClasses: Int
    )
}
