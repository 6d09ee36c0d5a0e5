package com.zenveria.conuco

/**
 * category is one of Crops.CATEGORIES.
 */
data class Problem(val key: String, val category: String, val en: String, val es: String)
