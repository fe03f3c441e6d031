/*
 * Default engine helper for the xijing page, plus factories for helpers with their own module id,
 * ad type and stack size. The singleton uses a fixed ad type of "0" and reads its module id and
 * stack size at each access.
 */
package com.tencent.ams.dynamicwidget.xjpage

import com.tencent.ams.dynamicwidget.BaseEngineHelper
import com.tencent.ams.dynamicwidget.DWConfig
import com.tencent.ams.dynamicwidget.IEngineHelper
import kotlin.jvm.JvmStatic

/**
 * 默认 EngineHelper
 **/
object XJPageEngineHelper : BaseEngineHelper() {
    override val tag: String
        get() = "XJPageEngineHelper"
    override val adType: String
        get() = "0"
    /**
     * Reads customModuleId on every access. XJPageTemplateManager.jsBundleId reads this property
     * too, so setting a custom id also changes which bundle version preloads use.
     */
    override val moduleId: String
        get() = customModuleId ?: "ad-dynamic-canvas"
    override val engineStackSize: Int?
        get() = DWConfig.xjPageEngineStackSize

    /**
     * Volatile, so a value set on one thread is seen by the next read on another.
     */
    @Volatile
    var customModuleId: String? = null
    
    /**
     * 创建一个 EngineHelper 实例
     */
    @JvmStatic
    fun newInstance(moduleId: String, adType: String = "0", stackSize: Int? = DWConfig.xjPageEngineStackSize): IEngineHelper {
        return XJPageEngineHelperInstance(
            moduleId,
            adType,
            stackSize
        )
    }
    
    /**
     * 创建一个 EngineHelper 实例
     */
    @JvmStatic
    fun newInstance(moduleId: String) : IEngineHelper {
        return newInstance(moduleId, "0", DWConfig.xjPageEngineStackSize)
    }
    
    /**
     * 创建一个 EngineHelper 实例
     */
    @JvmStatic
    fun newInstance(moduleId: String, adType: String) : IEngineHelper {
        return newInstance(moduleId, adType, DWConfig.xjPageEngineStackSize)
    }
    
}
