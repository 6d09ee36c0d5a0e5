/*
 * Sorts board rows so those whose crop appears in the profile's crops come first.
 */
package com.zenveria.conuco.ui

import com.zenveria.conuco.BoardRow
import com.zenveria.conuco.Profile

class MarketRowComparator(private val profile: Profile) : Comparator<BoardRow> {
  /**
   * Arguments are swapped because false orders before true in compareValues.
   */
  override fun compare(a: BoardRow, b: BoardRow): Int =
    compareValues(profile.crops.contains(b.crop), profile.crops.contains(a.crop))
}
