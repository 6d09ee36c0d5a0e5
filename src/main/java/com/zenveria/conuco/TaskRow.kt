/*
 * Immutable value holding one task's id, text, day, done flag and from.
 */
package com.zenveria.conuco

data class TaskRow(val id: String, val text: String, val day: String, val done: Boolean, val from: String)
