/*
 * Template manager for the xijing-mosaic scene. Its bundle id follows XJPageEngineHelper.moduleId,
 * including any custom id.
 */
package com.tencent.ams.dynamicwidget.xjpage

/**
 * xijing-mosaic 场景的模板管理类
 **/
object XJPageTemplateManager : PicassoTemplateManager(
    scene = "xijing-mosaic",
    defaultJsBundleId = "ad-dynamic-canvas"
) {

    override val jsBundleId: String
        get() = XJPageEngineHelper.moduleId

    override val tag: String
        get() = "XJPageTemplateManager"
}
