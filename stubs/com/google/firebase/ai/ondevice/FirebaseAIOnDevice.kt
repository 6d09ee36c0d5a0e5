// Stand-in for com.google.firebase:firebase-ai-ondevice (Gemini Nano through Firebase AI Logic).
// The real library is not served by Maven Central; the status lives on FakeModel.
package com.google.firebase.ai.ondevice

import com.google.firebase.ai.FakeModel
import com.google.firebase.ai.ondevice.interop.FirebaseAIOnDeviceException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

enum class OnDeviceModelStatus { AVAILABLE, DOWNLOADABLE, DOWNLOADING, UNAVAILABLE }

abstract class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadInProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    class DownloadCompleted : DownloadStatus()
    class DownloadFailed(val exception: FirebaseAIOnDeviceException) : DownloadStatus()
}

object FirebaseAIOnDevice {
    private const val MODEL_BYTES = 4_000_000_000L

    suspend fun checkStatus(): OnDeviceModelStatus = FakeModel.onDeviceStatus

    /** Started, four progress steps and completed; the model is available afterwards. */
    fun download(): Flow<DownloadStatus> = flow {
        when (FakeModel.onDeviceStatus) {
            OnDeviceModelStatus.AVAILABLE -> emit(DownloadStatus.DownloadCompleted())
            OnDeviceModelStatus.UNAVAILABLE ->
                emit(DownloadStatus.DownloadFailed(FirebaseAIOnDeviceException("No on-device model for this device")))
            else -> {
                FakeModel.onDeviceStatus = OnDeviceModelStatus.DOWNLOADING
                emit(DownloadStatus.DownloadStarted(MODEL_BYTES))
                for (step in 1..4) emit(DownloadStatus.DownloadInProgress(MODEL_BYTES * step / 4))
                FakeModel.onDeviceStatus = OnDeviceModelStatus.AVAILABLE
                emit(DownloadStatus.DownloadCompleted())
            }
        }
    }
}
