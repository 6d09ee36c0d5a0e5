/*
 * Record of one crop with read-only fields; equality compares all six values.
 */
package com.zenveria.conuco

data class Crop(
    val key: String, val en: String, val es: String, val kc: Double,
    val color: Long, val watch: List<String>
)
