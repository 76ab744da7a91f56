package applet.state

/**
 * One state of an applet's container. The container's lifecycle is forwarded to its current
 * state.
 */
interface IFinAppletState {

    fun getName(): String

    fun onContainerCreate()

    fun onContainerStart()

    fun onContainerResume()

    fun onContainerPause()

    fun onContainerStop()

    fun onContainerDestroy()
}
