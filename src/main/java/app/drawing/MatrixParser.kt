/*
 * Reads the six named numbers a to f from the first object in the JSON array and passes them to
 * PathTransform in the order a, d, c, b, e, f.
 */
package app.drawing

import app.drawing.Canvas2DContext.PathTransform
import org.json.JSONArray

class MatrixParser(private val params: JSONArray) : () -> PathTransform {
    override fun invoke(): PathTransform {
        // getJSONObject throws JSONException when the first entry is absent or not an object,
        // whereas a missing key below only yields NaN.
        val matrixObj = params.getJSONObject(0)
        val a = matrixObj.optDouble("a").toFloat()
        val b = matrixObj.optDouble("b").toFloat()
        val c = matrixObj.optDouble("c").toFloat()
        val d = matrixObj.optDouble("d").toFloat()
        val e = matrixObj.optDouble("e").toFloat()
        val f = matrixObj.optDouble("f").toFloat()
        return PathTransform(a, d, c, b, e, f)
    }
}
