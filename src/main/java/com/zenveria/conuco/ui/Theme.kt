/*
 * Builds the app's light and dark color palettes, picks one from the system dark-mode setting, and
 * applies it to Material 3 so standard components use it. The `cc` getter chooses the palette on
 * each read during composition. `ConucoTheme` reads it once and starts from Material's stock light
 * or dark scheme according to the palette's `dark` flag. It then overrides the color roles with
 * palette colors and wraps the content in `MaterialTheme` with bolder title typography.
 * Composables that read `cc` directly get the same palette as the Material scheme, since both
 * follow the same system setting.
 */
package com.zenveria.conuco.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Paleta de Conuco en claro y oscuro; "cc" elige una según el sistema.
private val Light = Cc(
    Color.White, Color(0xFFF4F7F3), Color.White, Color(0xFFDFE7E0),
    Color(0xFF10231A), Color(0xFF5B6D63),
    Color(0xFF1F6F3F), Color.White, Color(0xFFE6F2EA),
    Color(0xFFF5C518), Color(0xFFFFF6D1),
    Color(0xFFC0392B), Color(0xFFFDECEA),
    Color(0xFFB45309), Color(0xFFFFF1DC),
    Color(0xFF0B3A66), Color(0xFF1D4ED8),
    false
)

/**
 * Every argument is positional, so each color must sit in the same slot as its counterpart in
 * `Light`; moving one silently reassigns it to another role.
 */
private val Dark = Cc(
    Color(0xFF0F1412), Color(0xFF141B17), Color(0xFF171F1B), Color(0xFF26302B),
    Color(0xFFE8EFE9), Color(0xFF9DB0A5),
    Color(0xFF4FB477), Color(0xFF07140C), Color(0xFF18291F),
    Color(0xFFF5C518), Color(0xFF2A2612),
    Color(0xFFEF6B5B), Color(0xFF2C1714),
    Color(0xFFF0A64A), Color(0xFF2B2112),
    Color(0xFF2F6CA8), Color(0xFF6C9CFF),
    true
)

/** Paleta vigente: sigue el modo oscuro del sistema. */
val cc: Cc
    /**
     * This is evaluated on every read, so when the system theme changes, the next recomposition
     * gets the other palette; it can only be called from composable code.
     */
    @Composable @ReadOnlyComposable get() = if (isSystemInDarkTheme()) Dark else Light

@Composable
fun ConucoTheme(content: @Composable () -> Unit) {
    // The palette is read once so the base scheme and every override below come from the same
    // palette.
    val c = cc
    // Starting from the stock scheme for the matching mode keeps any role not overridden below at
    // Material's default for light or dark.
    val base = if (c.dark) darkColorScheme() else lightColorScheme()
    // Mapeo al esquema Material para que los componentes estándar
    // (AlertDialog, TextField, TopAppBar, etc.) adopten la paleta.
    val colors = base.copy(
        primary = c.green,
        onPrimary = c.onGreen,
        primaryContainer = c.greenSoft,
        onPrimaryContainer = c.green,
        secondary = c.sun,
        onSecondary = Color(0xFF1F1A00),
        secondaryContainer = c.sunSoft,
        onSecondaryContainer = c.ink,
        tertiary = c.amber,
        onTertiary = Color.White,
        tertiaryContainer = c.amberSoft,
        onTertiaryContainer = c.ink,
        background = c.surface,
        onBackground = c.ink,
        surface = c.card,
        onSurface = c.ink,
        surfaceVariant = c.surface,
        onSurfaceVariant = c.muted,
        surfaceTint = c.green,
        inverseSurface = c.ink,
        inverseOnSurface = c.bg,
        inversePrimary = c.greenSoft,
        surfaceBright = c.card,
        surfaceContainer = c.surface,
        surfaceContainerHigh = c.card,
        surfaceContainerHighest = c.card,
        surfaceContainerLow = c.surface,
        surfaceContainerLowest = c.surface,
        surfaceDim = c.bg,
        outline = c.line,
        outlineVariant = c.line,
        error = c.red,
        onError = Color.White,
        errorContainer = c.redSoft,
        onErrorContainer = c.red,
        scrim = Color(0x99000000),
    )
    // Only three text styles are changed from Material's defaults; all others stay stock.
    val typography = Typography()
    // Headlines also get negative letter spacing of -0.5 sp, which pulls their glyphs closer
    // together.
    MaterialTheme(
        colorScheme = colors,
        typography = typography.copy(
            // Titulares con tracking apretado.
            headlineMedium = typography.headlineMedium.copy(
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.5).sp
            ),
            titleLarge = typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold),
            titleMedium = typography.titleMedium.copy(fontWeight = FontWeight.Bold)
        ),
        content = content
    )
}
