/*
 * Contract for a host that manages keyboard accessory views by id. It reports the keyboard height,
 * routes events and messages, and looks up, removes or shows and hides accessories, with a final
 * onDestroy call.
 */
package app.keyboard2

interface AccessoryController {

    /**
     * 获取键盘高度
     */
    fun getKeyboardHeight(): Int

    fun dispatchEvent(source: Int, target: String?, index: String?)

    fun sendMessage(accessoryId: String?, value: String?)

    /**
     * 传递信息给Accessory
     */
    fun notifyChange(name: String?, value: String?)

    /**
     * 获取响应组件对象
     *
     * @param id  响应组件ID
     */
    fun getAccessory(id: Long): KeyboardAccessoryView?

    /**
     * 移除响应组件
     *
     */
    fun removeAccessory(id: Long)

    /**
     * 展示/隐藏 响应组件
     */
    fun updateVisibility(id: Long, value: Int): Boolean

    fun onDestroy()
}
