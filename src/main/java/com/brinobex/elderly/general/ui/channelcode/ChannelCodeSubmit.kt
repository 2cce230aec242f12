/*
 * Binds a channel code through the API, using the selected option's bindType or 0 when no option
 * is selected. On success it saves the binding in AppConfig, shows a toast and calls
 * onSubmitSuccess. The caller sets channelCodeSubmitting; the finally block always clears it,
 * whatever the outcome.
 */
package com.brinobex.elderly.general.ui.channelcode

import androidx.compose.runtime.MutableState

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.AuthErrorMapper
import com.brinobex.elderly.general.app.AppConfig

import java.util.concurrent.CancellationException

suspend fun channelCodeSubmit(
    channelCode: String,
    invalidChannelCodeToastText: String,
    submitSuccessToastText: String,
    onSubmitSuccess: () -> Unit,
    submitFailedToastText: String,
    selectedChannelCodeOption: MutableState<ChannelCodeOption?>,
    channelCodeSubmitting: MutableState<Boolean>,
) {
    try {
        val selectedOption = selectedChannelCodeOption.value
        val bindType = selectedOption?.bindType ?: 0
        val response = ApiService.bindChannelCode(channelCode, bindType)
        // 仅当接口明确返回未绑定时视为无效渠道码
        if (response.bound != false) {
            // The code returned by the server is trimmed. If it is null or blank, the submitted
            // code is used instead, so " " from the server gives channelCode.
            val boundChannelCode = response.channelCode?.trim().orEmpty().ifBlank { channelCode }
            // The display text comes from the server response first, then from the selected
            // option, then from the bound code itself.
            val boundChannelText = response.toSettingsChannelCodeText()
                ?: selectedChannelCodeOption.value?.toSubmitBackfillText()
                ?: boundChannelCode
            AppConfig.setChannelCodeBinding(
                channelCode = boundChannelCode,
                displayName = boundChannelText
            )
            ToastUtils.showShort(submitSuccessToastText)
            onSubmitSuccess()
        } else {
            ToastUtils.showShort(invalidChannelCodeToastText)
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Any other failure is shown through AuthErrorMapper, with submitFailedToastText as the
        // fallback message.
        ToastUtils.showShort(AuthErrorMapper.errorMessage(exception, submitFailedToastText))
    } finally {
        channelCodeSubmitting.value = false
    }
}
