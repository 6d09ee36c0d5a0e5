/*
 * Immutable record of one crop problem's report counts, nearest distance and last value.
 */
package com.zenveria.conuco

data class Alert(val crop: String, val problemKey: String, val category: String, val n: Int, val nearestKm: Int, val last: String)
