package app.input

/**
 * Contract for a host exposing a count, a settable level and an optional confirm bar.
 */
interface AppletViewHost {

    fun getCount(): Int
    fun setLevel(level: Int)
    fun getLevel(): Int
    fun resetState()
    fun getNavigator(): TextAreaConfirmBar?

}
