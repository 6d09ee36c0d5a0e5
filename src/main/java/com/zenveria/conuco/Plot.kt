package com.zenveria.conuco

/**
 * area is in square metres; planted is yyyy-MM-dd or empty.
 */
data class Plot(val id: String, val name: String, val crop: String, val area: Double, val planted: String)
