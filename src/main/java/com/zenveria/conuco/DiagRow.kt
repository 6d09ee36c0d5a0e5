/*
 * Immutable value holding one diagnosis entry; equality and copy come from the data class.
 */
package com.zenveria.conuco

data class DiagRow(val id: String, val crop: String, val problem: String, val problemKey: String, val category: String, val confidence: Double, val source: String, val day: String)
