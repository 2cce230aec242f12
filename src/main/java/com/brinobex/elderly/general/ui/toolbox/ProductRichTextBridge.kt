/*
 * Exposes openImage to page JavaScript. It parses urlsJson into a url list, falls back to a list
 * holding only src when parsing fails, and posts the tap to the main thread.
 */
package com.brinobex.elderly.general.ui.toolbox

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import androidx.compose.runtime.State

import org.json.JSONArray

// JavaScript bridge that forwards image taps from the rich text page to Compose.
internal class ProductRichTextBridge(
    private val currentOnImageClick: State<(String, List<String>) -> Unit>,
) {
    @JavascriptInterface
    fun openImage(src: String, index: Int, urlsJson: String) {
        val urls = try {
            val array = JSONArray(urlsJson)
            (0 until array.length()).map { array.getString(it) }
        } catch (e: Exception) {
            listOf(src)
        }
        // The callback's value is read when the post runs, so the latest callback is used.
        Handler(Looper.getMainLooper()).post {
            currentOnImageClick.value(src, urls)
        }
    }
}
