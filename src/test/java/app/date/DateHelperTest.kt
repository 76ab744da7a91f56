package app.date

import org.robolectric.RuntimeEnvironment
import android.content.Context
import app.region.RegionNode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DateHelperTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun names(nodes: List<RegionNode>) = nodes.map { it.name }

    @Test
    fun buildYearsLimitsTheFirstAndLastMonthAndDay() {
        val years = DateHelper.buildYears(context, 2023, 11, 30, 2024, 2, 2)

        assertEquals(listOf("2023年", "2024年"), names(years))
        assertEquals(listOf("11月", "12月"), names(years[0].subLevels))
        assertEquals(listOf("30日"), names(years[0].subLevels[0].subLevels))
        assertEquals(31, years[0].subLevels[1].subLevels.size)
        assertEquals(listOf("1月", "2月"), names(years[1].subLevels))
        assertEquals(listOf("1日", "2日"), names(years[1].subLevels[1].subLevels))
    }

    @Test
    fun buildYearsWithinOneMonthAndLeapFebruary() {
        val sameMonth = DateHelper.buildYears(context, 2024, 2, 27, 2024, 2, 29)
        assertEquals(listOf("27日", "28日", "29日"), names(sameMonth[0].subLevels[0].subLevels))

        val feb1900 = DateHelper.buildYears(context, 1900, 2, 1, 1900, 3, 1)
        assertEquals(28, feb1900[0].subLevels[0].subLevels.size)
        assertEquals(emptyList<String>(), names(DateHelper.buildYears(context, 2025, 1, 1, 2024, 1, 1)))
    }

    @Test
    fun validDateOrDefaultRejectsRolledOverDates() {
        assertEquals("2023-05", DateHelper.validDateOrDefault("2023-05", "x"))
        assertEquals("x", DateHelper.validDateOrDefault("2023-13", "x"))
        assertEquals("x", DateHelper.validDateOrDefault("2023-1", "x"))
    }
}
