package app.jsengine

import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.rest.model.Package

/**
 * A JS runtime behind the applet service. AppService picks one implementation at construction and
 * delegates to it.
 */
interface JsEngine : IBridge {

    /**
     * 加载页面
     *
     * @param packages 要加载的页面包
     */
    fun loadPackages(packages: List<Package>, callback: ValueCallback<String>)

    /**
     * 释放
     */
    fun release()

    /**
     * 设置背景颜色
     */
    fun setBackgroundColor(color: Int)

    /**
     * 后台预加载
     */
    fun preLoad()

    /**
     * 执行JS脚本
     * @param jsCode JS脚本
     * @param resultCallback 执行结果回调
     */
    fun evaluateJsWithCallback(jsCode: String?, resultCallback: ValueCallback<String>?)


    /**
     * Used, for example, to notify remote debugging when the service becomes ready.
     */
    fun getAppId2(): String

    /**
     * 设置 StartParams
     */
    fun setStartParams2(startParams: FinAppInfo.StartParams?)

    /**
     * 启动引擎
     */
    fun start()

    /**
     * 销毁
     */
    fun onDestroy()

    /**
     * 执行JS脚本
     * @param jsCode JS脚本
     * @param flag 是否后台打印日志
     */
    fun evaluateJs(jsCode: String, flag: Boolean = true)
}
