/*
 * Fetches template configuration for one scene and passes the usable templates to the SDK's
 * TemplateManager, then answers per-template questions for that same scene. preloadTemplate checks
 * that some ad carries a template id, reads the installed version of the js bundle, and sends a
 * TemplateRequest asynchronously. On success it turns the returned items into TemplateInfo objects
 * and calls updateTemplate. Start, success and failure are reported through DWEventCenter under
 * jsBundleId. The lookup and delete methods all go by template id within the scene and return null
 * or false when the id is null.
 */
package com.tencent.ams.dynamicwidget.xjpage

import android.text.TextUtils
import com.tencent.ams.dsdk.cache.TemplateConfigCache
import com.tencent.ams.dsdk.core.DKBundleManager
import com.tencent.ams.dsdk.core.DKEngine
import com.tencent.ams.dsdk.data.TemplateInfo
import com.tencent.ams.dsdk.fodder.TemplateManager
import com.tencent.ams.dynamicwidget.DWConfig
import com.tencent.ams.dynamicwidget.DWEventCenter
import com.tencent.ams.dynamicwidget.data.AdInfo
import com.tencent.ams.dynamicwidget.data.TemplateItem
import com.tencent.ams.dynamicwidget.http.HttpRequest
import com.tencent.ams.dynamicwidget.http.RequestError
import com.tencent.ams.dynamicwidget.http.RequestHandler
import com.tencent.ams.dynamicwidget.utils.Log
import com.tencent.ams.dynamicwidget.utils.ThreadUtil
import java.io.File

/**
 * 模板管理类
 **/
@Suppress("WeakerAccess", "unused")
abstract class PicassoTemplateManager(
    private val scene: String,      // 场景
    defaultJsBundleId: String       // 默认 jsBundleId
) {

    /**
     * Log tag supplied by each subclass and used by every log call here.
     */
    abstract val tag: String

    // jsBundleId
    protected open val jsBundleId: String = defaultJsBundleId

    // preload template within adInfoList
    fun preloadTemplate(adInfoList: List<AdInfo>?, listener: TemplateManager.UpdateTemplateListener?) {
        // A null list, an empty list, or ads whose ids are all null or empty cancel the preload
        // before any request or event.
        if (!isContainsTemplateId(adInfoList)) {
            Log.i(tag, "preloadTemplate - cancel: not contains templateId")
            return
        }
        // The version is read once and used both for the request and for minModuleVersion, so the
        // two always match.
        val jsBundleVersion = DKBundleManager.getModuleVersion(jsBundleId)
        val request = TemplateRequest(
            adInfoList,
            jsBundleVersion
        )
        request.requestAsync(
            object : RequestHandler<TemplateResponse> {
                override fun onRequestStart(request: HttpRequest<TemplateResponse>) {
                    Log.i(tag, "preloadTemplate - onRequestStart")
                    DWEventCenter.fireTemplateConfigLoadStart(jsBundleId)
                }

                override fun onRequestFinish(request: HttpRequest<TemplateResponse>, response: TemplateResponse) {
                    Log.i(tag, "preloadTemplate - onRequestFinish")
                    // A null templateList yields null here and skips updateTemplate, yet the
                    // success event below still fires.
                    val templateInfoList = makeTemplateInfoList(response.templateList, jsBundleVersion)
                    if (templateInfoList != null) {
                        TemplateManager.getInstance().updateTemplate(scene, templateInfoList, listener)
                    }
                    DWEventCenter.fireTemplateConfigLoadSuccess(jsBundleId)
                }

                override fun onRequestFailed(request: HttpRequest<TemplateResponse>, error: RequestError) {
                    Log.w(tag, "preloadTemplate - onRequestFailed, error:$error")
                    DWEventCenter.fireTemplateConfigLoadFailed(jsBundleId, error.code)
                }
            }
        )
    }

    /**
     * Returns true at the first ad with a non-empty templateId and false if no such ad exists.
     */
    private fun isContainsTemplateId(adInfoList: List<AdInfo>?): Boolean {
        adInfoList?.forEach {
            if (!TextUtils.isEmpty(it.templateId)) {
                return true
            }
        }
        return false
    }

    /**
     * Only items with code 0 are kept. They are keyed by templateId, so a repeated id keeps the
     * last item, and the output order follows the map rather than the input. For example, A(code
     * 0, v1), B(code 2), A(code 0, v2) gives one entry, A at v2.
     */
    private fun makeTemplateInfoList(templateList: List<TemplateItem>?, jsBundleVersion: String?): List<TemplateInfo>? {
        return templateList?.let {
            val result = HashMap<String, TemplateInfo>()
            it.forEach { item ->
                if (item.code == 0) {
                    val templateInfo = TemplateInfo().apply {
                        this.templateId = item.templateId
                        this.url = item.url
                        this.md5 = item.md5
                        this.forceUpdate = true
                        this.version = item.templateVersion
                        // When the check is disabled, minModuleVersion keeps whatever default
                        // TemplateInfo has.
                        if (DWConfig.enableTemplateJSBundleVersionCheck) {
                            this.minModuleVersion = jsBundleVersion
                        }
                    }
                    result[templateInfo.templateId] = templateInfo
                } else {
                    // 模板状态异常，不加入更新列表
                    ThreadUtil.runLowPriorityTask(Runnable {
                        Log.w(tag, "makeTemplateInfoList - template not ready, templateId: ${item.templateId}, code: ${item.code}")
                    })
                }
            }
            Log.i(tag, "makeTemplateInfoList: $result")
            // This return exits makeTemplateInfoList itself, with a new list built from the map's
            // values.
            return ArrayList<TemplateInfo>(result.values)
        }
    }

    /**
     * 检查指定的模板是否已经存在
     */
    fun isTemplateExist(templateId: String?): Boolean {
        // A null id gives no path and therefore false; otherwise existence is checked on disk.
        val templatePath = getTemplatePath(templateId)
        return if (templatePath != null) {
            File(templatePath).exists()
        } else {
            false
        }
    }

    /**
     * 获取模板磁盘路径，templateId 为空时返回 null
     */
    fun getTemplatePath(templateId: String?): String? {
        return templateId?.let {
            // Returns the engine's path for this scene; the inner return leaves the function
            // directly.
            return DKEngine.getTemplatePath(it, scene)
        }
    }

    /**
     * 获取模板版本号，如果模板不存在，返回 null
     */
    fun getTemplateVersion(templateId: String?): String? {
        return templateId?.let {
            // Reads the cached config for this scene; null when nothing is cached for the id.
            val info = TemplateConfigCache.getInstance().getTemplateInfo(it, scene)
            return info?.version
        }
    }

    // 删除模板
    fun deleteTemplate(templateId: String?): Boolean {
        Log.i(tag, "deleteTemplate - templateId: $templateId")
        // A null id is still logged above, skips the SDK call and yields false.
        return templateId?.let {
            return TemplateManager.getInstance().deleteTemplate(scene, it)
        } ?: false
    }

}
