/*
 * Dynamic view for the xijing-mosaic module that counts running engines across all instances.
 * Before rendering, it can wait for the previous engine to finish destroying. createDynamicView
 * increments the shared count and calls put(null) on the shared BlockingItem. handlerDestroyEngine
 * puts true and decrements. handlerWaitPreDestroy waits on a background task for up to
 * DWConfig.destroyDelay, then posts 1002 or 1001 to mHandler. Detaching from the window destroys
 * the engine.
 */
package com.tencent.ams.dynamicwidget.xjpage

import android.annotation.SuppressLint
import android.content.Context
import com.tencent.ams.dsdk.core.DKCustomAbilityProvider
import com.tencent.ams.dsdk.event.DKMethodHandler
import com.tencent.ams.dynamicwidget.BaseDynamicView
import com.tencent.ams.dynamicwidget.DWConfig
import com.tencent.ams.dynamicwidget.DWEventCenter
import com.tencent.ams.dynamicwidget.IEngineHelper
import com.tencent.ams.dynamicwidget.data.AdInfo
import com.tencent.ams.dynamicwidget.utils.BlockingItem
import com.tencent.ams.dynamicwidget.utils.Log
import com.tencent.ams.dynamicwidget.utils.ThreadUtil
import com.tencent.ams.mosaic.MosaicEventHandler

@SuppressLint("ViewConstructor")
open class XJPageView @JvmOverloads constructor(
    context: Context,
    val adInfo: AdInfo,
    methodHandler: DKMethodHandler? = null,
    abilityProvider: DKCustomAbilityProvider? = null,
    eventListener: DWEventCenter.EventListener? = null,
    engineHelper: IEngineHelper = XJPageEngineHelper,
    extraMethodHandlers: List<DKMethodHandler>? = null
) : BaseDynamicView(
    context,
    adInfo,
    methodHandler,
    abilityProvider,
    eventListener,
    engineHelper,
    moduleId = "xijing-mosaic",
    tag = "XJPageView",
    extraMethodHandlers = extraMethodHandlers
), MosaicEventHandler {

    companion object {

        /**
         * Shared by every XJPageView; raised in createDynamicView and lowered in
         * handlerDestroyEngine.
         */
        private var runningEngineCount: Int = 0
        val isPreEngineDestroyed = BlockingItem<Boolean>()
    }

    override fun createDynamicView() {
        runningEngineCount++
        isPreEngineDestroyed.put(null)
        super.createDynamicView()
    }

    final override fun deleteTemplateSync(templateId: String?): Boolean {
        return XJPageTemplateManager.deleteTemplate(templateId)
    }

    override fun handlerWaitPreDestroy(): Boolean {
        // Returning false means no wait was started because no engine is counted as running.
        if (runningEngineCount <= 0) {
            Log.i(tag, "[$hashCode] no engine running")
            return false
        }
        val startTime = System.currentTimeMillis()
        ThreadUtil.runImmediateTask(Runnable {
            var isDestroyed: Boolean? = null
            try {
                // An exception leaves isDestroyed null, which is treated the same as a timeout.
                isDestroyed = isPreEngineDestroyed.tryTake(DWConfig.destroyDelay)
            } catch (ignore: Exception) {
            }
            if (isDestroyed == true) {
                Log.i(tag, "[$hashCode] pre engine is destroyed, recreate view, cost:${System.currentTimeMillis() - startTime}ms")
                // Only a taken value of true posts 1002; false, null or a timeout all post 1001.
                mHandler.sendEmptyMessage(1002)
            } else {
                Log.w(tag, "[$hashCode] pre engine is not destroyed, render timeout, cost:${System.currentTimeMillis() - startTime}ms")
                mHandler.sendEmptyMessage(1001)
            }
        })
        // Returns at once; the outcome arrives later as a message on mHandler.
        return true
    }

    override fun handlerDestroyEngine() {
        super.handlerDestroyEngine()
        // The signal is sent only after the base destroy has returned, so a waiting view proceeds
        // only once that work is done.
        isPreEngineDestroyed.put(true)
        runningEngineCount--
    }

    override fun onDetachedFromWindow() {
        Log.i(tag, "onDetachedFromWindow")
        // The engine is destroyed before the base class handles detaching.
        destroyEngine()
        super.onDetachedFromWindow()
    }
}
