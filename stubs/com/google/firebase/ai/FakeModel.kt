// Part of the stand-in for com.google.firebase:firebase-ai (not in the real library, which Maven
// Central does not serve): test hooks that script the model's replies and the on-device status.
package com.google.firebase.ai

import com.google.firebase.ai.ondevice.OnDeviceModelStatus
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList

/** Scripted replies for the stand-in GenerativeModel. Thread-safe. */
object FakeModel {
    internal class Reply(val text: String, val links: List<String>)

    private val replies = ConcurrentLinkedQueue<Reply>()
    private val where = CopyOnWriteArrayList<String>()

    /** Status that FirebaseAIOnDevice.checkStatus() reports; starts DOWNLOADABLE. */
    @Volatile
    var onDeviceStatus: OnDeviceModelStatus = OnDeviceModelStatus.DOWNLOADABLE

    /** Where each request ran, in order: "on_device" or "in_cloud". */
    val calls: List<String> get() = where.toList()

    /** Queues the next reply; with links it comes back with grounding metadata carrying them. */
    fun queue(text: String, links: List<String> = emptyList()) {
        replies.add(Reply(text, links))
    }

    /** Drops queued replies and recorded calls; the on-device model is downloadable again. */
    fun reset() {
        replies.clear()
        where.clear()
        onDeviceStatus = OnDeviceModelStatus.DOWNLOADABLE
    }

    internal fun next(): Reply? = replies.poll()
    internal fun record(source: String) { where.add(source) }
}
