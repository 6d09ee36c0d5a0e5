package com.zenveria.conuco.ui

import androidx.compose.ui.graphics.Color

/** Theme colors, one set for light and one for dark mode; [cc] picks the current one. */
data class Cc(
    val bg: Color, val surface: Color, val card: Color, val line: Color,
    val ink: Color, val muted: Color,
    val green: Color, val onGreen: Color, val greenSoft: Color,
    val sun: Color, val sunSoft: Color,
    val red: Color, val redSoft: Color,
    val amber: Color, val amberSoft: Color,
    val cloud: Color, val blue: Color,
    val dark: Boolean,
)
