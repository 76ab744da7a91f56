/*
 * Page display hooks. onPageClose maps the close types navigateBack and navigateTo to their no-op
 * hooks and ignores any other string; only onCloseTypeChanged must be implemented.
 */
package app.page

interface NavigationListener {

    fun onNavigateBack() { }
    fun onNavigateTo() { }

    fun onPageClose(closeType: String) {
        if ("navigateBack" == closeType) {
            onNavigateBack()
        }
        if ("navigateTo" == closeType) {
            onNavigateTo()
        }
    }

    fun onCloseTypeChanged(closeType: String)

}
