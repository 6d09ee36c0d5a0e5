// Stand-in for com.google.firebase:firebase-ai (Firebase AI Logic): the entry point and the model.
// The real library is not served by Maven Central. No model runs here: replies come from FakeModel.
@file:OptIn(PublicPreviewAPI::class)

package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.ondevice.FirebaseAIOnDevice
import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import com.google.firebase.ai.type.Candidate
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.GroundingChunk
import com.google.firebase.ai.type.GroundingMetadata
import com.google.firebase.ai.type.PublicPreviewAPI
import com.google.firebase.ai.type.TextPart
import com.google.firebase.ai.type.Tool
import com.google.firebase.ai.type.WebGroundingChunk

fun Firebase.ai(backend: GenerativeBackend = GenerativeBackend.googleAI()): FirebaseAI = FirebaseAI(backend)

class FirebaseAI internal constructor(val backend: GenerativeBackend) {
    @PublicPreviewAPI
    fun generativeModel(
        modelName: String,
        tools: List<Tool>? = null,
        onDeviceConfig: OnDeviceConfig = OnDeviceConfig.IN_CLOUD,
    ) = GenerativeModel(modelName, tools, onDeviceConfig)
}

@PublicPreviewAPI
enum class InferenceMode { PREFER_ON_DEVICE, ONLY_ON_DEVICE, ONLY_IN_CLOUD, PREFER_IN_CLOUD }

@PublicPreviewAPI
class OnDeviceConfig(val mode: InferenceMode) {
    companion object {
        val IN_CLOUD = OnDeviceConfig(InferenceMode.ONLY_IN_CLOUD)
    }
}

class GenerativeModel internal constructor(
    val modelName: String,
    val tools: List<Tool>?,
    private val onDeviceConfig: OnDeviceConfig,
) {
    /**
     * Answers with the next reply queued on FakeModel, or else with the request's own text. Like
     * the real model, ONLY_ON_DEVICE fails when the on-device model is not available.
     */
    suspend fun generateContent(vararg prompt: Content): GenerateContentResponse {
        val phone = FirebaseAIOnDevice.checkStatus() == OnDeviceModelStatus.AVAILABLE
        val where = when (onDeviceConfig.mode) {
            InferenceMode.ONLY_ON_DEVICE ->
                if (phone) "on_device" else throw IllegalStateException("On-device model is not available")
            InferenceMode.PREFER_ON_DEVICE -> if (phone) "on_device" else "in_cloud"
            else -> "in_cloud"
        }
        FakeModel.record(where)
        val reply = FakeModel.next()
        val text = reply?.text
            ?: prompt.flatMap { it.parts }.filterIsInstance<TextPart>().joinToString("\n") { it.text }
        // A reply queued with links comes back grounded, one web chunk per link.
        val grounding = reply?.links?.takeIf { it.isNotEmpty() }
            ?.let { links -> GroundingMetadata(links.map { GroundingChunk(WebGroundingChunk(it, null, null)) }) }
        return GenerateContentResponse(text, listOf(Candidate(grounding)))
    }
}
