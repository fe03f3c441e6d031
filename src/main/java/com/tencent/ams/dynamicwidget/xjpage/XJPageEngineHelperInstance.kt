/*
 * Engine helper whose module id, ad type and stack size are fixed at construction instead of read
 * from globals; created by XJPageEngineHelper.newInstance.
 */
package com.tencent.ams.dynamicwidget.xjpage

import com.tencent.ams.dynamicwidget.BaseEngineHelper

/**
 * 指定 moduleId、adType 的 EngineHelper
 **/
internal class XJPageEngineHelperInstance(
    override val moduleId: String,
    override val adType: String,
    private val stackSize: Int?
) : BaseEngineHelper() {
    override val tag: String
        get() = "XJPageEngineHelper[]"
    override val engineStackSize: Int?
        get() = stackSize
}
