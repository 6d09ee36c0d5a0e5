// Stand-in for the com.google.firebase.ai.type part of com.google.firebase:firebase-ai (Firebase
// AI Logic). The real library is not served by Maven Central; only the members the app calls.
package com.google.firebase.ai.type

import android.graphics.Bitmap

/** Marks preview APIs; callers opt in, as with the real library. */
@Retention(AnnotationRetention.BINARY)
@RequiresOptIn(level = RequiresOptIn.Level.ERROR, message = "This API is part of an experimental public preview.")
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class PublicPreviewAPI

class GenerativeBackend private constructor(val name: String) {
    companion object {
        fun googleAI() = GenerativeBackend("googleAI")
    }
}

class Tool private constructor(val name: String) {
    companion object {
        fun googleSearch() = Tool("googleSearch")
    }
}

interface Part
class TextPart(val text: String) : Part
class ImagePart(val image: Bitmap) : Part

class Content(val role: String?, val parts: List<Part>) {
    class Builder {
        var role: String? = "user"
        val parts = mutableListOf<Part>()
        fun text(text: String) = apply { parts.add(TextPart(text)) }
        fun image(image: Bitmap) = apply { parts.add(ImagePart(image)) }
        fun build() = Content(role, parts.toList())
    }
}

fun content(role: String? = "user", init: Content.Builder.() -> Unit): Content =
    Content.Builder().also { it.role = role }.apply(init).build()

class GenerateContentResponse(val text: String?, val candidates: List<Candidate>)
class Candidate(val groundingMetadata: GroundingMetadata?)
class GroundingMetadata(val groundingChunks: List<GroundingChunk>)
class GroundingChunk(val web: WebGroundingChunk?)
class WebGroundingChunk(val uri: String?, val title: String?, val domain: String?)
