package app.refresh

/**
 * The header FinRefreshLayout shows above its content while pulled and while refreshing.
 */
interface RefreshHeader {

    /**
     * pulled is how far the content is pulled down, in px, and height the pull that refreshes.
     */
    fun onPull(pulled: Int, height: Int)

    fun onRefreshing()

    fun onFinish()
}
