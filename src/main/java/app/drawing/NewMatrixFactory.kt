/*
 * Returns a new identity Matrix on every call, so no caller shares one.
 */
package app.drawing

import android.graphics.Matrix

object NewMatrixFactory : () -> Matrix {
    override fun invoke() = Matrix()
}
