package com.zenveria.conuco.ui

import com.zenveria.conuco.Ai

// === IA chat types ===
data class ChatMsg(val me: Boolean, val text: String, val reply: Ai.Reply? = null, val error: Boolean = false)
