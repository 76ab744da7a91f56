/*
 * Builds hour-and-minute picker data and normalises time strings. The two string helpers stand
 * alone, while buildTimeItems returns a two-level tree of RegionNode entries: one per hour, each
 * holding its minute entries, labelled with suffixes read from the Context.
 */
package app.date

import android.content.Context
import app.ids.StringIds
import app.region.RegionNode

internal object TimePickerHelper {

    /**
     * 补足两位数
     */
    fun padTwoDigits(value: String): String {
        // Only a single character gets a leading zero, so "7" becomes "07" while "12" and longer
        // input pass through unchanged.
        return if (value.length == 1) {
            "0$value"
        } else {
            value
        }
    }

    /**
     * 是否有效时间
     */
    fun validTimeOrDefault(value: String, defValue: String): String {
        // Accepts hours 0–23 with an optional leading digit and minutes 0–59, so "9:05", "09:5"
        // and "23:59" are returned, while "24:00" or "12:60" yield defValue.
        val pattern =
            "^(([0-1]?[0-9])|([2][0-3])):([0-5]?[0-9])$"
        return if (!Regex(pattern).matches(value)) {
            defValue
        } else {
            value
        }
    }

    fun buildTimeItems(
        context: Context,
        startHour: Int,
        startMinute: Int,
        endHour: Int,
        endMinute: Int
    ): List<RegionNode> {
        val list: MutableList<RegionNode> = ArrayList()
        // When startHour is after endHour nothing is added and an empty list is returned. Example:
        // 9, 50, 10, 5 gives an hour 9 node with minutes 50–59 and an hour 10 node with minutes
        // 0–5, labelled without zero padding.
        if (startHour <= endHour) {
            var h = startHour
            while (h <= endHour) {
                val hourNode = RegionNode(h.toString() + context.getString(StringIds.hourSuffix))
                // The start hour lists startMinute..59; this branch is tested first, so it also
                // applies when startHour equals endHour, and then stops at endMinute.
                if (h == startHour) {
                    // If startHour equals endHour and startMinute exceeds endMinute, the range is
                    // empty and the hour node is still added, with no minutes.
                    for (m in startMinute..(if (h == endHour) endMinute else 59)) {
                        hourNode.subLevels.add(
                            RegionNode(
                                m.toString() + context.getString(
                                    StringIds.minuteSuffix
                                )
                            )
                        )
                    }
                } else if (h == endHour) {
                    var m = 0
                    while (m <= endMinute) {
                        hourNode.subLevels.add(
                            RegionNode(
                                m.toString() + context.getString(
                                    StringIds.minuteSuffix
                                )
                            )
                        )
                        m++
                    }
                } else {
                    var m = 0
                    while (m <= 59) {
                        hourNode.subLevels.add(
                            RegionNode(
                                m.toString() + context.getString(
                                    StringIds.minuteSuffix
                                )
                            )
                        )
                        m++
                    }
                }
                list.add(hourNode)
                h++
            }
        }
        return list
    }
}
