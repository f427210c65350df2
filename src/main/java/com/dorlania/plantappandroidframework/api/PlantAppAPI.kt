/*
 * Exposes plant recognition, state monitoring, JSON conversion, reference-image lookup and
 * description lookup through one object that forwards each call to a recognition manager, an image
 * archive or a description service. The manager owns the current state and last error that the
 * read-only properties reflect, and it receives listener registration and classification requests.
 * Results from classification come back through completion callbacks. Image lookups try the
 * plant's model class id first and fall back to its scientific name. Only close() reaches the
 * manager's shutdown, while reset() just drops listeners.
 */
package com.dorlania.plantappandroidframework.api

import android.content.Context
import android.graphics.Bitmap

import com.dorlania.plantappandroidframework.core.PlantAPIError
import com.dorlania.plantappandroidframework.core.PlantAPIState
import com.dorlania.plantappandroidframework.core.PlantAPIStateListener
import com.dorlania.plantappandroidframework.core.PlantDescriptionService
import com.dorlania.plantappandroidframework.core.PlantImageArchive
import com.dorlania.plantappandroidframework.models.Plant
import com.dorlania.plantappandroidframework.models.PlantDescription
import com.dorlania.plantappandroidframework.models.PlantDetectionResult
import com.dorlania.plantappandroidframework.models.PlantMetadata
import com.dorlania.plantappandroidframework.utils.AppLogger

/**
 * 植物应用API公开接口类
 * 使用门面模式封装内部复杂实现，为上层提供简洁稳定的API
 *
 * 功能：
 * 1. 植物图片识别（单张、序列）
 * 2. 参考图片管理
 * 3. 状态监听和错误处理
 * 4. JSON序列化支持
 * 5. 植物描述信息查询
 */
class PlantAppAPI(context: Context) {

    companion object {
        private const val TAG = "PlantAppAPI"
    }

    /**
     * All three collaborators receive the application context rather than the caller's context.
     */
    private val manager: PlantAPIManager = PlantAPIManager(context.applicationContext)
    val imageArchive: PlantImageArchive = PlantImageArchive.getInstance(context.applicationContext)  // 公开imageArchive
    val descriptionService: PlantDescriptionService = PlantDescriptionService.getInstance(context.applicationContext)  // 公开描述服务

    // ===== 状态管理 =====

    /** 当前状态 */
    val currentState: PlantAPIState get() = manager.currentState

    /** 最后错误 */
    val lastError: PlantAPIError? get() = manager.lastError

    // ===== 监听器管理（同步接口）=====

    /** 注册状态监听器 */
    fun registerListener(listener: PlantAPIStateListener) {
        // Registration and removal are forwarded to the manager's synchronous variants, so the
        // listener set is updated before these calls return.
        manager.registerListenerSync(listener)
    }

    /** 移除状态监听器 */
    fun removeListener(listener: PlantAPIStateListener) {
        manager.removeListenerSync(listener)
    }

    /** 移除所有监听器 */
    fun removeAllListeners() {
        manager.removeAllListeners()
    }

    // ===== 图像识别 =====

    /** 单张图片识别（主要接口）*/
    fun classifyImage(bitmap: Bitmap, completion: (Result<PlantDetectionResult>) -> Unit) {
        manager.classifyImage(bitmap, completion)
    }

    /** 图片序列识别 */
    fun classifyImageSequence(
        bitmaps: List<Bitmap>,
        consensusThreshold: Double = 0.6,
        completion: (Result<PlantDetectionResult>) -> Unit
    ) {
        // The threshold defaults to 0.6 and is passed through unchanged, and how it is applied is
        // decided by the manager.
        manager.classifyImageSequence(bitmaps, consensusThreshold, completion)
    }

    // ===== 便利方法 =====

    /** 检查是否准备就绪 */
    val isReady: Boolean get() = currentState.canAcceptNewRequest

    /** 检查是否正在处理 */
    val isProcessing: Boolean get() = currentState == PlantAPIState.RUNNING

    /** 获取状态描述 */
    val stateDescription: String get() = currentState.getDescription()

    // ===== JSON序列化支持 =====

    /** 将植物转换为JSON Map（便于序列化为JSON）*/
    fun toJSON(plant: Plant, metadata: PlantMetadata? = null): Map<String, Any?> {
        return plant.toJSON(metadata)
    }

    /** 将植物转换为JSON字符串 */
    fun toJSONString(plant: Plant, metadata: PlantMetadata? = null): String {
        return plant.toJSONString(metadata)
    }

    /** 将植物转换为JSON Data */
    fun toJSONData(plant: Plant, metadata: PlantMetadata? = null): ByteArray {
        // The bytes are the UTF-8 encoding of the same string toJSONString returns, so non-ASCII
        // characters take more than one byte each.
        return plant.toJSONString(metadata).toByteArray(Charsets.UTF_8)
    }

    // ===== 状态重置 =====

    /** 重置API：移除所有监听器 */
    fun reset() {
        // This does not call close on the manager, so the API stays usable after a reset.
        removeAllListeners()
        AppLogger.d(TAG, "🔄 PlantAppAPI reset completed")
    }

    /** 关闭API */
    fun close() {
        // Listeners are not cleared here, and nothing in this class rejects calls made after
        // closing.
        manager.close()
        AppLogger.d(TAG, "🔒 PlantAppAPI closed")
    }

    // ===== 图片获取方法 =====

    /**
     * 获取植物的参考图片列表
     * @param plant 植物对象
     * @param maxImages 最大数量（null表示返回全部图片）
     * @return 图片列表
     */
    fun getImages(plant: Plant, maxImages: Int? = null): List<Bitmap> {
        // 优先使用 modelClassId 获取图片
        val intId = plant.modelClassId
        // The id result wins only when it is non-empty. For example, an id that maps to an empty
        // list still falls through to the scientific-name lookup.
        if (intId != null) {
            val images = imageArchive.getImagesById(intId, maxImages)
            if (images.isNotEmpty()) return images
        }

        // fallback到学名
        return imageArchive.getImagesByName(plant.scientificName, maxImages)
    }

    /**
     * 异步获取植物的参考图片列表
     * @param plant 植物对象
     * @param maxImages 最大数量
     * @param completion 完成回调
     */
    fun getImagesAsync(plant: Plant, maxImages: Int? = null, completion: (List<Bitmap>) -> Unit) {
        // 使用 Thread 在后台执行
        Thread {
            // Each call starts a new raw thread, so completion runs on that background thread and
            // UI work inside it must be posted to the main thread.
            val images: List<Bitmap> = getImages(plant, maxImages)
            completion(images)
        }.start()
    }

    /**
     * 获取植物是否有可用的参考图片
     * @param plant 植物对象
     * @return 是否有图片
     */
    fun hasImages(plant: Plant): Boolean {
        val intId = plant.modelClassId
        if (intId != null) {
            val imageInfo = imageArchive.getImageInfoById(intId)
            // Info that exists but is not available does not end the check, and the name lookup
            // still runs. This differs from getImageInfo, which returns any non-null id result
            // even when it is unavailable.
            if (imageInfo?.isAvailable == true) return true
        }

        val imageInfo = imageArchive.getImageInfoByName(plant.scientificName)
        // A missing record by name counts as having no images.
        return imageInfo?.isAvailable == true
    }

    /**
     * 获取植物图片的详细信息
     * @param plant 植物对象
     * @return 图片信息，如果未找到则返回null
     */
    fun getImageInfo(plant: Plant): PlantImageArchive.PlantImageInfo? {
        // 优先使用 modelClassId 获取信息
        plant.modelClassId?.let { intId ->
            imageArchive.getImageInfoById(intId)?.let { return it }
        }

        // fallback到学名
        return imageArchive.getImageInfoByName(plant.scientificName)
    }

    /**
     * 获取植物的描述信息
     * @param plant 植物对象
     * @return 包含图鉴数据的描述对象
     */
    fun getPlantDescription(plant: Plant): PlantDescription? {
        // The three getPlantDescription overloads look up by Plant, by integer CMS id or by name.
        // Each forwards to the matching service overload and returns null when the service finds
        // nothing.
        return descriptionService.getDescription(plant)
    }

    /**
     * 根据CMS ID获取描述信息
     * @param cmsId 植物CMS ID（整数）
     * @return 包含图鉴数据的描述对象
     */
    fun getPlantDescription(cmsId: Int): PlantDescription? {
        return descriptionService.getDescription(cmsId)
    }

    /**
     * 根据名称获取描述信息
     * @param name 植物名称
     * @return 包含图鉴数据的描述对象
     */
    fun getPlantDescription(name: String): PlantDescription? {
        return descriptionService.getDescription(name)
    }
}
