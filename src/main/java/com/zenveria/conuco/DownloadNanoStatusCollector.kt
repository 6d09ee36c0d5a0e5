/*
 * Turns download status updates into the activity's progress value and error toast.
 */
package com.zenveria.conuco

import com.google.firebase.ai.ondevice.DownloadStatus
import kotlinx.coroutines.flow.FlowCollector

private class DownloadNanoStatusCollector(
    private val activity: MainActivity,
) : FlowCollector<DownloadStatus> {
    override suspend fun emit(s: DownloadStatus) {
        // DownloadInProgress stores whole megabytes downloaded, using integer division: 2,500,000
        // bytes gives 2. Any status not matched here is ignored.
        when (s) {
            is DownloadStatus.DownloadInProgress ->
                activity.appState.downloadPct = (s.totalBytesDownloaded / 1_000_000L).toInt()
            is DownloadStatus.DownloadCompleted ->
                activity.appState.downloadPct = null
            is DownloadStatus.DownloadFailed -> {
                // A failure clears the progress value before setting the error toast, so the
                // progress indicator stops.
                activity.appState.downloadPct = null
                activity.appState.toast = tr("err", "m" to "download")
            }
            else -> Unit
        }
    }
}
