/*
 * Forwards recognized speech text to the view model's handler.
 */
package com.brinobex.elderly.general.ui.home

internal class RecognizedTextHandler(private val model: HomeViewModel) : (String) -> Unit {
    override fun invoke(text: String) = model.handleRecognizedText(text)
}
