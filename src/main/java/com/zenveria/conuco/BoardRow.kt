/*
 * Immutable per-crop, per-unit price summary; trend and best-market fields may be null.
 */
package com.zenveria.conuco

data class BoardRow(
    val crop: String, val unit: String, val median: Double, val n: Int,
    val min: Double, val max: Double, val trend: Int?, val bestMarket: String?, val bestPrice: Double?,
)
