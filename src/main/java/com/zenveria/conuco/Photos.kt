package com.zenveria.conuco

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

/** Decodes a picked or captured photo, scaled down to a size fit to send to a model. */
object Photos {
    private const val MAX_SIDE = 768

    fun load(context: Context, uri: Uri): Bitmap? = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // Power-of-two subsampling first, then an exact scale of the longer side.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        val bmp = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null
        val side = maxOf(bmp.width, bmp.height)
        if (side <= MAX_SIDE) bmp
        else Bitmap.createScaledBitmap(bmp, bmp.width * MAX_SIDE / side, bmp.height * MAX_SIDE / side, true)
    }.getOrNull()
}
