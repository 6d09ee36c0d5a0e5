package com.zenveria.conuco.ui

import com.zenveria.conuco.Ai

/** One message of the Ask chat; the farmer's own when [me] is true. */
data class ChatMsg(val me: Boolean, val text: String, val reply: Ai.Reply? = null, val error: Boolean = false)
