package com.zenveria.conuco

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Kept as top-level values so every use shares one lambda instance rather than building a new one.
 */
internal val settingsIconLambda: @Composable () -> Unit =
    { Icon(Icons.Outlined.Settings, contentDescription = tr("settings")) }

/**
 * The RowScope receiver fits button content slots.
 */
internal val yesSendButtonLambda: @Composable RowScope.() -> Unit =
    { Text(tr("yes_send")) }

internal val noKeepButtonLambda: @Composable RowScope.() -> Unit =
    { Text(tr("no_keep")) }

internal val cTitleLambda: @Composable () -> Unit =
    { Text(tr("c_title"), fontWeight = FontWeight.ExtraBold) }
