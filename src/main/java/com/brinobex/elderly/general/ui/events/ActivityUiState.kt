package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.ActivityRegistrationData
import com.brinobex.elderly.general.api.EventFeedItemData

/** 报名/取消全流程状态。 */
data class ActivityUiState(
    val activity: EventFeedItemData? = null,
    val registrations: List<ActivityRegistrationData> = emptyList(),
    val form: ActivityFormState = ActivityFormState(),
    val isLoading: Boolean = false,
    val isSubmitting: Boolean = false,
    val isCancelling: Boolean = false,
    val message: String? = null,
    val registrationSucceeded: Boolean = false,
    val cancellationSucceeded: Boolean = false
)
