package app.page

class PageCore {

    /**
     * Each call returns a new two-element array filled with nulls.
     */
    private object EMPTY_INT_PAIR : () -> Array<Int?> {
        override fun invoke(): Array<Int?> {
            return arrayOfNulls(2)
        }
    }

}
