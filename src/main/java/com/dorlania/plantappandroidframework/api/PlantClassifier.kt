/*
 * Classifies a plant photo on the device with a TensorFlow Lite model. Construction starts OpenCV,
 * reads an id-to-name JSON from the app assets, and memory-maps the model into an interpreter.
 * classify center-crops the bitmap to a square, Lanczos-resizes it to 384x384, packs it as planar
 * float RGB in 0..1, runs the interpreter under a lock, and ranks the output scores into a Plant
 * holding the best match and up to four runners-up. Loading errors are logged, not thrown, so a
 * failed model load only shows when classify reports ModelNotLoaded, as it also does after close.
 */
package com.dorlania.plantappandroidframework.api

import android.content.Context
import android.graphics.Bitmap
import com.dorlania.plantappandroidframework.core.PlantAPIError
import com.dorlania.plantappandroidframework.core.PlantImageArchive
import com.dorlania.plantappandroidframework.models.Plant
import com.dorlania.plantappandroidframework.utils.AppLogger
import com.dorlania.alvatro.models.PlantPrediction
import com.google.gson.Gson
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlin.math.exp
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Mat
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.tensorflow.lite.Interpreter

/**
 * Direct TensorFlow Lite Plant Classifier
 * 
 * This class implements plant classification directly on device using TensorFlow Lite.
 */
class PlantClassifier(private val context: Context) {
    
    companion object {
        private const val TAG = "PlantClassifier"
        private const val MODEL_FILE = "efficientnet_v2s_fp16_preprocessing_1250_baseline.tflite"
        private const val CLASS_MAPPING_FILE = "class_mappings_example.json"
        /**
         * The crop is resized to this square, and the input buffer is sized from it.
         */
        private const val IMAGE_SIZE = 384
        /**
         * A mean of 0 and std of 255 map each byte 0..255 to 0.0..1.0; for example 128 becomes
         * about 0.502.
         */
        private const val IMAGE_MEAN = 0.0f
        private const val IMAGE_STD = 255.0f
        /**
         * Three float channels of 4 bytes each give an input of 4*384*384*3 = 1,769,472 bytes.
         */
        private const val PIXEL_SIZE = 3
        
        // Model version constant
        const val MODEL_VERSION = "efficientnet_v2s_fp16_preprocessing_1250_baseline"
    }
    
    /**
     * Null until loadModel succeeds and again after close; classify checks it first.
     */
    private var interpreter: Interpreter? = null
    /**
     * Keys are class indices as decimal strings, such as "12". The map stays empty if the JSON
     * cannot be read, and getPlantName then falls back to its placeholder name.
     */
    private var classMapping: Map<String, String> = emptyMap()
    /**
     * Keys are names lowercased and trimmed, so lookups must normalize the same way.
     */
    private var reverseClassMapping: Map<String, String> = emptyMap()
    
    init {
        // Initialize OpenCV
        if (!OpenCVLoader.initDebug()) {
            AppLogger.e(TAG, "❌ OpenCV initialization failed")
        } else {
            AppLogger.d(TAG, "✅ OpenCV initialized successfully")
        }
        
        // The mapping loads before the model. Each loader catches its own exceptions, so one
        // failing does not stop the other.
        loadClassMapping()
        loadModel()
    }
    
    /**
     * Load class mapping from JSON file
     */
    private fun loadClassMapping() {
        try {
            AppLogger.d(TAG, "🔍 Looking for $CLASS_MAPPING_FILE")
            
            // Load class mapping from JSON
            val jsonString = context.assets.open(CLASS_MAPPING_FILE).bufferedReader().use { it.readText() }
            // Without type information Gson yields nested JSON objects as maps, which the next
            // line casts.
            val mappings = Gson().fromJson(jsonString, Map::class.java)
            // If "id_to_class" is missing or is not an object, the safe cast gives null and both
            // maps stay empty.
            val idToClass = mappings["id_to_class"] as? Map<String, String>
            
            if (idToClass != null) {
                // Names that differ only in case or surrounding spaces collapse to one key in the
                // reverse map, and the last entry wins.
                classMapping = idToClass
                
                // Create reverse mapping for label-to-ID lookup
                reverseClassMapping = idToClass.entries.associate { (id, className) ->
                    className.lowercase().trim() to id
                }
                
                AppLogger.d(TAG, "✅ Class mapping loaded: ${classMapping.size} classes")
            } else {
                AppLogger.w(TAG, "⚠️ Class mapping could not be loaded")
            }
            
        } catch (e: Exception) {
            AppLogger.e(TAG, "❌ Error loading class mapping: ${e.message}", e)
        }
    }
    
    /**
     * Get model class ID from reverse mapping
     */
    fun getModelClassId(forName: String): String? {
        // " Rose " and "rose" both match. The result is null when the name is unknown or no
        // mapping was loaded.
        return reverseClassMapping[forName.lowercase().trim()]
    }
    
    /**
     * Load TensorFlow Lite model
     */
    private fun loadModel() {
        try {
            AppLogger.d(TAG, "🔍 Looking for $MODEL_FILE model")
            
            val byteBuffer = loadModelFile()
            
            // Four interpreter threads are used for each inference call.
            val options = Interpreter.Options().apply {
                setNumThreads(4)  // Use multiple threads
            }
            
            // The interpreter reads weights straight from the mapped buffer, so the model is not
            // copied onto the heap.
            interpreter = Interpreter(byteBuffer, options)
            
            // Log tensor information
            logTensorInfo()
            
            AppLogger.d(TAG, "✅ Model loaded successfully!")
            
        } catch (e: Exception) {
            AppLogger.e(TAG, "❌ Model loading failed: ${e.message}", e)
        }
    }
    
    /**
     * Load model file from assets
     */
    @Throws(IOException::class)
    private fun loadModelFile(): MappedByteBuffer {
        // openFd only works for assets stored uncompressed, and otherwise throws, which loadModel
        // logs. The offset and declared length pick out the model's bytes inside the package file.
        // The mapping stays valid after use closes the descriptor.
        return context.assets.openFd(MODEL_FILE).use { assetFileDescriptor ->
            val inputStream = FileInputStream(assetFileDescriptor.fileDescriptor)
            val fileChannel = inputStream.channel
            val startOffset = assetFileDescriptor.startOffset
            val declaredLength = assetFileDescriptor.declaredLength
            fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
        }
    }
    
    /**
     * Log tensor shapes for debugging
     */
    private fun logTensorInfo() {
        try {
            // Only tensor 0 is checked, the same tensor that classify reads.
            val inputTensor = interpreter?.getInputTensor(0)
            val outputTensor = interpreter?.getOutputTensor(0)
            
            inputTensor?.let {
                AppLogger.d(TAG, "📊 Input tensor shape: ${it.shape().contentToString()}")
                AppLogger.d(TAG, "📊 Input tensor type: ${it.dataType()}")
            }
            
            outputTensor?.let {
                AppLogger.d(TAG, "📊 Output tensor shape: ${it.shape().contentToString()}")
                AppLogger.d(TAG, "📊 Output tensor type: ${it.dataType()}")
            }
        } catch (e: Exception) {
            AppLogger.w(TAG, "⚠️ Could not log tensor info: ${e.message}")
        }
    }
    
    /**
     * Get plant name from class index
     */
    private fun getPlantName(classIndex: Int): String {
        // An index with no entry, such as 7, yields "Unknown Plant 7".
        return classMapping[classIndex.toString()] ?: "Unknown Plant $classIndex"
    }
    
    /**
     * Classify a plant image using TensorFlow Lite
     */
    fun classify(
        bitmap: Bitmap,
        @Suppress("UNUSED_PARAMETER") imageName: String? = null, // Not used in classification
        completion: (Result<Plant>) -> Unit
    ) {
        // This check comes before any image work, so a closed or failed classifier returns at
        // once.
        if (interpreter == null) {
            completion(Result.failure(PlantAPIError.ModelNotLoaded))
            return
        }
        
        try {
            // Preprocessing: center crop + Lanczos resize
            val croppedImage = centerCrop(bitmap)
            
            // Convert Bitmap to ByteBuffer for TensorFlow Lite
            val resizedImage = lanczosResize(croppedImage, IMAGE_SIZE, IMAGE_SIZE)
            val inputBuffer = convertBitmapToByteBuffer(resizedImage)
            
            // Prepare output buffer using dynamic tensor shape
            val outputTensor = interpreter?.getOutputTensor(0)
            // The output shape is taken as [batch, classes], and dimension 1 is read; [1, 1250]
            // gives 1250. A one-dimensional shape throws here and the catch below reports it.
            val numClasses = outputTensor?.shape()?.get(1) ?: 0
            
            if (numClasses == 0) {
                AppLogger.e(TAG, "❌ Invalid output tensor shape")
                completion(Result.failure(PlantAPIError.ClassificationFailed("Invalid model output shape")))
                return
            }
            
            // Four bytes per float32 score. Native order matches how the buffer is read back
            // through asFloatBuffer.
            val outputBuffer = ByteBuffer.allocateDirect(numClasses * 4).apply {
                order(ByteOrder.nativeOrder())
            }
            
            // Run inference. A sequence classifies its images in parallel, and one interpreter
            // takes one call at a time.
            synchronized(this) { interpreter?.run(inputBuffer, outputBuffer) }
            
            // Process results
            outputBuffer.rewind()
            val floatArray = FloatArray(numClasses)
            // The scores are used as the model returns them and become the confidences without
            // change.
            outputBuffer.asFloatBuffer().get(floatArray)
            
            // Get top 5 predictions
            val top5 = floatArray.mapIndexed { index, prob -> index to prob }
                .sortedByDescending { it.second }
                .take(5)
            
            if (top5.isEmpty()) {
                completion(Result.failure(PlantAPIError.NoResults))
                return
            }
            
            // sortedByDescending is stable, so on a tie the lower class index comes first.
            val bestResult = top5.first()
            
            // Create additional predictions list (indices 1-4)
            val predictionsList = top5.drop(1).map { (index, confidence) ->
                PlantPrediction(
                    name = getPlantName(index),
                    confidence = confidence.toDouble()
                )
            }
            
            // Create Plant object
            val bestClassIndex = bestResult.first
            // The winning index is passed as a string, such as "42", the same key form that
            // classMapping and the image archive use.
            val plantData = createPlant(
                name = getPlantName(bestClassIndex),
                confidence = bestResult.second.toDouble(),
                predictions = predictionsList,
                modelClassId = bestClassIndex.toString()
            )
            
            // A confidence of 0.8734 logs as "87.34%". String.format uses the default locale, so
            // the decimal separator may differ.
            AppLogger.d(TAG, "✅ Classification successful: ${plantData.name} (${String.format("%.2f%%", plantData.confidence * 100)})")
            completion(Result.success(plantData))
            
        } catch (e: Exception) {
            AppLogger.e(TAG, "❌ Classification error: ${e.message}", e)
            // Any exception in preprocessing, inference or result building becomes
            // ClassificationFailed. A null message becomes "Unknown error".
            completion(Result.failure(PlantAPIError.ClassificationFailed(e.message ?: "Unknown error")))
        }
    }
    
    /**
     * Convert Bitmap to ByteBuffer for TensorFlow Lite input.
     * Writes the channels planar, in red, green, blue order.
     */
    private fun convertBitmapToByteBuffer(
        bitmap: Bitmap,
        width: Int = IMAGE_SIZE,
        height: Int = IMAGE_SIZE
    ): ByteBuffer {
        // The size matches the model input: 4 bytes times width times height times 3 channels.
        val byteBuffer = ByteBuffer.allocateDirect(4 * width * height * PIXEL_SIZE)
        byteBuffer.order(ByteOrder.nativeOrder())
        
        val intValues = IntArray(width * height)
        // With stride equal to width, the bitmap must be at least width by height. The Lanczos
        // step makes it exactly 384x384.
        bitmap.getPixels(intValues, 0, width, 0, 0, width, height)
        
        // Pre-process all pixels for each channel separately
        val redChannel = FloatArray(width * height)
        val greenChannel = FloatArray(width * height) 
        val blueChannel = FloatArray(width * height)
        
        for (i in intValues.indices) {
            // ARGB_8888 pixels pack red in bits 16-23, green in bits 8-15 and blue in bits 0-7,
            // and alpha is dropped. For 0xFF804020 this gives red 128/255 ≈ 0.502, green 64/255 ≈
            // 0.251 and blue 32/255 ≈ 0.125.
            val pixel = intValues[i]
            
            // Extract RGB and apply normalization
            redChannel[i] = (((pixel shr 16) and 0xFF) - IMAGE_MEAN) / IMAGE_STD
            greenChannel[i] = (((pixel shr 8) and 0xFF) - IMAGE_MEAN) / IMAGE_STD  
            blueChannel[i] = ((pixel and 0xFF) - IMAGE_MEAN) / IMAGE_STD
        }
        
        // Write channels in RGB order
        for (i in redChannel.indices) {
            // All red values go first, then green, then blue, so the buffer is laid out channel,
            // row, column rather than interleaved per pixel.
            byteBuffer.putFloat(redChannel[i])
        }
        for (i in greenChannel.indices) {
            byteBuffer.putFloat(greenChannel[i])
        }
        for (i in blueChannel.indices) {
            byteBuffer.putFloat(blueChannel[i])
        }
        
        // The puts left the position at the end, and rewinding makes the interpreter read from the
        // first float.
        byteBuffer.rewind()
        return byteBuffer
    }
    
    /**
     * Center crop the image to make it square
     */
    private fun centerCrop(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        
        if (width == height) {
            // The same bitmap object is returned with nothing copied.
            return source // Already square
        }
        
        // A 400x300 image gives size 300, x = 50 and y = 0, so 50 columns are trimmed from each
        // side.
        val size = minOf(width, height)
        val x = (width - size) / 2
        val y = (height - size) / 2
        
        return Bitmap.createBitmap(source, x, y, size, size)
    }
    
    /**
     * Lanczos resize using OpenCV
     */
    private fun lanczosResize(source: Bitmap, targetWidth: Int, targetHeight: Int): Bitmap {
        val sourceMat = Mat()
        // Utils.bitmapToMat produces a four-channel RGBA Mat, and matToBitmap writes it back as
        // ARGB_8888, so channel order survives the resize.
        Utils.bitmapToMat(source, sourceMat)
        
        val destMat = Mat()
        Imgproc.resize(
            sourceMat, 
            destMat, 
            Size(targetWidth.toDouble(), targetHeight.toDouble()),
            0.0, 0.0, 
            Imgproc.INTER_LANCZOS4
        )
        
        val resultBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        Utils.matToBitmap(destMat, resultBitmap)
        // The Mats hold native memory, which is freed here and not left to the garbage collector.
        sourceMat.release()
        destMat.release()
        
        return resultBitmap
    }
    
    /**
     * Apply softmax to convert logits to probabilities
     */
    @Suppress("UNUSED")
    private fun softmax(values: FloatArray): FloatArray {
        if (values.isEmpty()) return floatArrayOf()
        
        // Find max for numerical stability
        val maxVal = values.maxOrNull() ?: 0f
        
        // Subtract max and exponentiate
        val expValues = values.map { exp(it - maxVal) }
        
        // Sum of exponentials
        val sumExp = expValues.sum()
        
        // Normalize
        return if (sumExp > 0) {
            expValues.map { it / sumExp }.toFloatArray()
        } else {
            FloatArray(values.size) { 1.0f / values.size }
        }
    }
    
    /**
     * Create plant object
     */
    private fun createPlant(
        name: String,
        confidence: Double,
        predictions: List<PlantPrediction>,
        modelClassId: String? = null
    ): Plant {
        // A label such as "rosa canina, dog rose" gives the common name "Rosa canina", while the
        // full label is kept as scientificName.
        val commonName = name.split(",").firstOrNull()?.trim()?.capitalizeFirst() ?: name

        // Look up the CMS ID from the class mapping key
        val cmsId = if (modelClassId != null) {
            // The archive is looked up by the model class index string. When no entry exists,
            // cmsId is null.
            val imageArchive = PlantImageArchive.getInstance(context)
            val mapping = imageArchive.getImageInfoById(modelClassId)
            mapping?.cmsId
        } else {
            null
        }
        
        return Plant(
            name = commonName,
            scientificName = name,
            confidence = confidence,
            predictions = predictions,
            modelClassId = modelClassId,
            cmsId = cmsId
        )
    }
    
    /**
     * First letter in title case, the rest unchanged
     */
    private fun String.capitalizeFirst(): String {
        // Only a leading lowercase letter changes; a string starting with a capital, a digit or a
        // symbol is returned as it is.
        return replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase() else char.toString() }
    }
    
    /**
     * Release resources
     */
    fun close() {
        try {
            // Setting the field to null after closing makes later classify calls fail with
            // ModelNotLoaded instead of using a closed interpreter.
            interpreter?.close()
            interpreter = null
            AppLogger.d(TAG, "✅ PlantClassifier closed successfully")
        } catch (e: Exception) {
            AppLogger.e(TAG, "❌ Error closing PlantClassifier: ${e.message}", e)
        }
    }
}
