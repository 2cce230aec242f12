// Stand-in for Sketch 4's com.github.panpf.sketch.request.ImageResult: a decoded bitmap with its size, or the failure.
package com.github.panpf.sketch.request

import android.graphics.Bitmap

sealed interface ImageResult {
    val request: ImageRequest

    class Success(override val request: ImageRequest, val bitmap: Bitmap, val imageInfo: ImageInfo) : ImageResult

    class Error(override val request: ImageRequest, val throwable: Throwable) : ImageResult
}

class ImageInfo(val width: Int, val height: Int)
