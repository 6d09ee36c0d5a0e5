package com.zenveria.conuco

private class DownloadNanoStatusCollector(
    private val activity: MainActivity,
) : kotlinx.coroutines.flow.FlowCollector<com.google.firebase.ai.ondevice.DownloadStatus> {
    override suspend fun emit(s: com.google.firebase.ai.ondevice.DownloadStatus) {
        // Progress stores whole megabytes received (2_500_000 bytes gives 2), not a share of a
        // total; completion and failure reset it to null.
        when (s) {
            is com.google.firebase.ai.ondevice.DownloadStatus.DownloadInProgress ->
                activity.appState.downloadPct = (s.totalBytesDownloaded / 1_000_000L).toInt()
            is com.google.firebase.ai.ondevice.DownloadStatus.DownloadCompleted ->
                activity.appState.downloadPct = null
            is com.google.firebase.ai.ondevice.DownloadStatus.DownloadFailed -> {
                activity.appState.downloadPct = null
                activity.appState.toast = tr("err", "m" to "download")
            }
            else -> Unit
        }
    }
}
