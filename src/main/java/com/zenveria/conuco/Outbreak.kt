package com.zenveria.conuco

/**
 * One shared outbreak report; lat and lng are the centre of its coarse cell.
 */
data class Outbreak(val crop: String, val problemKey: String, val category: String, val lat: Double, val lng: Double, val day: String)
