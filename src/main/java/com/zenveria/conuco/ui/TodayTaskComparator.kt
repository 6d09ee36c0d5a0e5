/*
 * Orders task rows with unfinished tasks first, since false sorts before true.
 */
package com.zenveria.conuco.ui

import com.zenveria.conuco.TaskRow

class TodayTaskComparator : Comparator<TaskRow> {
  override fun compare(a: TaskRow, b: TaskRow): Int = compareValues(a.done, b.done)
}
