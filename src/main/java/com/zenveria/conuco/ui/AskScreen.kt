package com.zenveria.conuco.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenveria.conuco.Actions
import com.zenveria.conuco.AppState

@Composable
fun AskScreen(appState: AppState, actions: Actions, chat: SnapshotStateList<ChatMsg>) {
}
