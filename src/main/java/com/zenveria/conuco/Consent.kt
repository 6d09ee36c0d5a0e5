package com.zenveria.conuco

import kotlinx.coroutines.CompletableDeferred

/** A pending yes/no question; the result is delivered through [answer]. */
class Consent(val reason: String, val confidence: Double, val answer: CompletableDeferred<Boolean>)
