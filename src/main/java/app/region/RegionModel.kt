/*
 * Gson-mapped three-level region hierarchy in which a region holds cities and each city holds
 * areas, each level read from its JSON name field.
 */
package app.region

import com.google.gson.annotations.SerializedName

data class RegionModel(
    @SerializedName("name")
    val name: String,
    @SerializedName("city")
    val city: List<City>
) {
    data class City(
        @SerializedName("name")
        val name: String,
        @SerializedName("area")
        val area: List<Area>
    ) {
        data class Area(
            @SerializedName("name")
            val name: String
        )
    }
}
