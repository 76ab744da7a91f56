/*
 * Checks date strings against year, year-month and full-date patterns, and builds a three-level
 * tree of year, month and day nodes covering an inclusive date range. buildYears walks the years
 * and passes each year node to addMonths. addMonths picks the month span by whether the year is
 * the first, last or a middle one, and addDays does the same for days using daysInMonth. Each
 * label joins the number with a suffix string taken from the context.
 */
package app.date

import android.content.Context
import app.ids.StringIds
import app.region.RegionNode
import java.text.SimpleDateFormat
import java.util.Locale

object DateHelper {
    private val patterns = arrayListOf<String>("yyyy", "yyyy-MM", "yyyy-MM-dd")

    /**
     * 检查日期字符串是否设置正确，（类型及值是否正确）
     */
    fun validDateOrDefault(value: String, defValue: String): String {
        // Patterns are tried in order, and the first one whose parse-then-format gives back the
        // exact input wins. For example, "2024-2-5" formats back as "2024-02-05", so it fails
        // every pattern and defValue is returned.
        patterns.forEach { p ->
            val sdf = SimpleDateFormat(p, Locale.CHINA)
            // A parse failure is ignored so that the next pattern is tried.
            try {
                val date = sdf.parse(value)
                if (date != null && sdf.format(date) == value) {
                    return value
                }
            } catch (e: Exception) {
            }
        }
        return defValue
    }

    fun padWithZero(value: String): String {
        // Only single-character strings are padded, so "7" becomes "07", while empty or longer
        // strings come back unchanged.
        if (value.length == 1) {
            return "0$value"
        }
        return value
    }

    fun buildYears(
        context: Context,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int
    ): List<RegionNode> {
        val years = arrayListOf<RegionNode>()
        // A start year after the end year yields an empty list.
        if (startYear <= endYear) { // 开始年不大于结束年
            for (y in startYear..endYear) {
                val yearNode = RegionNode("$y"+context.getString(StringIds.YEAR_SUFFIX))
                addMonths(context, y, yearNode, startYear, startMonth, startDay, endYear, endMonth, endDay)
                years.add(yearNode)
            }
        }
        return years
    }

    private fun addMonths(
        context: Context,
        year: Int,
        yearNode: RegionNode,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int
    ) {
        if (year == startYear) {
            // When the range starts and ends in the same year, months stop at endMonth, so 2024-03
            // to 2024-05 gives months 3, 4 and 5.
            val lastMonth = if (year == endYear) endMonth else 12
            for (m in startMonth..lastMonth) { // 遍历剩余的月
                val monthNode = RegionNode("$m"+context.getString(StringIds.MONTH_SUFFIX))
                addDays(context, year, m, monthNode, startYear, startMonth, startDay, endYear, endMonth, endDay)
                yearNode.subLevels.add(monthNode)
            }
        } else if (year == endYear) {
            for (m in 1..endMonth) { // 从1月到结束月份
                val monthNode = RegionNode("$m"+context.getString(StringIds.MONTH_SUFFIX))
                addDays(context, year, m, monthNode, startYear, startMonth, startDay, endYear, endMonth, endDay)
                yearNode.subLevels.add(monthNode)
            }
        } else {
            for (m in 1..12) { // 若不是结束时间，则显示12月
                val monthNode = RegionNode("$m"+context.getString(StringIds.MONTH_SUFFIX))
                addDays(context, year, m, monthNode, startYear, startMonth, startDay, endYear, endMonth, endDay)
                yearNode.subLevels.add(monthNode)
            }
        }

    }

    private fun addDays(
        context: Context,
        year: Int,
        month: Int,
        monthNode: RegionNode,
        startYear: Int,
        startMonth: Int,
        startDay: Int,
        endYear: Int,
        endMonth: Int,
        endDay: Int
    ) {
        // In the starting month, days run from startDay to the month's length, or only to endDay
        // if the range also ends in this month.
        if (year == startYear && month == startMonth) { // 被限定的第一个时间点
            val maxDay = if (year == endYear && month == endMonth) endDay else daysInMonth(year, month)
            for (d in startDay..maxDay) {
                val dayNode = RegionNode("$d"+context.getString(StringIds.DAY_SUFFIX))
                monthNode.subLevels.add(dayNode)
            }
        } else if (year == endYear && month == endMonth) {
            for (d in 1..endDay) {
                val dayNode = RegionNode("$d"+context.getString(StringIds.DAY_SUFFIX))
                monthNode.subLevels.add(dayNode)
            }
        } else {
            val maxDay = daysInMonth(year, month)
            for (d in 1..maxDay) {
                val dayNode = RegionNode("$d"+context.getString(StringIds.DAY_SUFFIX))
                monthNode.subLevels.add(dayNode)
            }
        }
    }

    private fun daysInMonth(year: Int, month: Int): Int {
        return when (month) {
            1,3,5,7,8,10,12 -> 31

            4,6,9,11 -> 30

            2 -> {
                // Gregorian leap rule: 2024 and 2000 give 29, while 1900 gives 28.
                if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                    29
                } else {
                    28
                }
            }
            else -> 0
        }
    }
}
