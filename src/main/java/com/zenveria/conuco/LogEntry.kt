/*
 * Holds one log record, linked by plotId, with value-based equality from the data class.
 */
package com.zenveria.conuco

data class LogEntry(
    val id: String,
    val plotId: String,
    val kind: String,
    val note: String,
    val qty: Double,
    val unit: String,
    val money: Double,
    val date: String,
    val pending: Boolean
)
