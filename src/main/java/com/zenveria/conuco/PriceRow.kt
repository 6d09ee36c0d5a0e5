package com.zenveria.conuco

/**
 * One shared price report; cell is the coarse "lat_lng" of Repo.cellOf and day is yyyy-MM-dd.
 */
data class PriceRow(
    val crop: String, val unit: String, val price: Double, val currency: String,
    val market: String, val cell: String, val day: String,
)
