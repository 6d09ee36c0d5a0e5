package com.zenveria.conuco.ui

import androidx.compose.runtime.Composable
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState

@Composable
fun FarmScreen(appState: AppState, actions: Actions) {
}
