/*
 * Forwards speech recognition error codes and messages to the view model.
 */
package com.brinobex.elderly.general.ui.home

internal class AsrErrorHandler(private val model: HomeViewModel) : (Int, String) -> Unit {
    override fun invoke(code: Int, message: String) = model.handleAsrError(code, message)
}
