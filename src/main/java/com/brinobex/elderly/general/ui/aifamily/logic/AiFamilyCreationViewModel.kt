/*
 * Maps relation codes to an inferred gender and a starting age.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.velravel.common.kt.logE
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val TAG = "AiFamilyCreation"

/**
 * Gender implied by [relation], or `null` when the relation doesn't imply one.
 */
internal fun inferredGenderOf(relation: Int): Int? =
    when (relation) {
      3, 5, 7 -> 1
      4, 6, 8 -> 2
      else -> null
    }

/**
 * Null or unlisted codes give 40, and relation 7 gives 10.
 */
internal fun initialAgeFor(relation: Int?): Int =
    when (relation) {
      3, 4 -> 35
      5, 6, 7, 8, 9 -> 10
      1, 2 -> 60
      else -> 40
    }

/*
 * Drives a step-by-step flow that builds an AI family member on the server. Each submit method
 * sends one field to createFamilyMember, keyed by the role id kept in AiFamilyCreationStore, and
 * saves the value locally only after the call succeeds. The relation step takes the role id from
 * the response and stores it, so the later steps can send it back. All steps go through
 * submitStep, which uses the submitting flag in state to allow one request at a time and reports
 * failures as a message the UI clears with consumeMessage. checkAvatarGenerated uses the same flag
 * to poll avatar generation and report ready or not ready.
 */
class AiFamilyCreationViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(AiFamilyCreationState())
    val state: StateFlow<AiFamilyCreationState> = _state.asStateFlow()

    fun submitRelation(relation: Int, relationText: String? = null, onCreated: () -> Unit) {
        // Only relation 10 carries a custom relation text
        val resolvedRelationText = if (relation == 10) {
            relationText?.trim().orEmpty().takeIf { it.isNotEmpty() }
        } else {
            null
        }
        submitStep(
            step = "第1步relation=$relation relationText=$resolvedRelationText",
            onCreated = onCreated
        ) {
            // This may be absent before the first creation; the role id returned in the response
            // then replaces it.
            val roleId = AiFamilyCreationStore.loadRoleId()
            val response = ApiService.createFamilyMember(
                roleId = roleId,
                relation = relation,
                relationText = resolvedRelationText,
                gender = inferredGenderOf(relation)
            )
            // A missing roleId throws here, so submitStep shows the resource message and none of
            // the three values below is saved.
            val createdRoleId = response.roleId
                ?: error(getString(R.string.afb_msg_role_id_missing))
            AiFamilyCreationStore.saveRoleId(createdRoleId)
            AiFamilyCreationStore.saveRelation(relation)
            AiFamilyCreationStore.saveRelationText(resolvedRelationText)
        }
    }

    fun submitCallName(callName: String, onCreated: () -> Unit) {
        submitStep(
            step = "第3步callName=$callName",
            onCreated = onCreated
        ) {
            // The response is ignored; the call only has to return without throwing before the
            // value is stored.
            ApiService.createFamilyMember(
                roleId = requireRoleId(),
                callName = callName
            )
            AiFamilyCreationStore.saveCallName(callName)
        }
    }

    fun submitCallRole(callRole: String, onCreated: () -> Unit) {
        submitStep(
            step = "第4步callRole=$callRole",
            onCreated = onCreated
        ) {
            ApiService.createFamilyMember(
                roleId = requireRoleId(),
                callRole = callRole
            )
            AiFamilyCreationStore.saveCallRole(callRole)
        }
    }

    fun submitAge(age: Int, onCreated: () -> Unit) {
        submitStep(
            step = "第5步age=$age",
            onCreated = onCreated
        ) {
            ApiService.createFamilyMember(
                roleId = requireRoleId(),
                age = age
            )
            AiFamilyCreationStore.saveAge(age)
        }
    }

    fun submitGender(gender: Int, onCreated: () -> Unit) {
        submitStep(
            step = "第6步gender=$gender",
            onCreated = onCreated
        ) {
            ApiService.createFamilyMember(
                roleId = requireRoleId(),
                gender = gender
            )
            AiFamilyCreationStore.saveGender(gender)
        }
    }

    /**
     * This shares the submitting flag with the submit steps, so a call made while any request is
     * in flight returns at once and neither callback runs.
     */
    fun checkAvatarGenerated(onReady: (videoUrl: String) -> Unit, onNotReady: () -> Unit) {
        if (_state.value.submitting) return
        _state.value = AiFamilyCreationState(submitting = true)
        viewModelScope.launch {
            try {
                // The avatar is ready once status is 2 and a video URL is present
                val videoUrl = AiFamilyCreationStore.loadRoleId()
                    ?.let { roleId ->
                        ApiService.getFamilyGenerateStatus(roleId)
                            .takeIf { it.status == 2 }
                            ?.videoUrl
                            ?.takeIf { it.isNotBlank() }
                    }
                if (videoUrl != null) {
                    AvatarVideoPreloader.preload(getApplication<Application>(), videoUrl)
                }
                // State is reset before the callbacks run, so a callback can start another request
                // without being dropped by the submitting check.
                _state.value = AiFamilyCreationState()
                if (videoUrl != null) {
                    onReady(videoUrl)
                } else {
                    onNotReady()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends when the scope is cancelled;
                // neither callback runs in that case.
                throw e
            } catch (e: Exception) {
                // Any other failure counts as not ready, and unlike submitStep it puts no message
                // into state.
                logE("查询形象生成状态失败：${e.message}", "AiFamilyCreation")
                _state.value = AiFamilyCreationState()
                onNotReady()
            }
        }
    }

    private fun submitStep(
        step: String,
        onCreated: () -> Unit,
        submit: suspend () -> Unit
    ) {
        // A second tap while a step is in flight is dropped silently, and its onCreated never
        // runs.
        if (_state.value.submitting) return
        _state.value = AiFamilyCreationState(submitting = true)
        viewModelScope.launch {
            try {
                submit()
                // On success the state is cleared before onCreated, for the same reason as in
                // checkAvatarGenerated.
                _state.value = AiFamilyCreationState()
                onCreated()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logE("创建AI家人${step}失败：${e.message}", "AiFamilyCreation")
                // A null or blank exception text falls back to the generic create-failed string.
                _state.value = AiFamilyCreationState(
                    message = e.message?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.afb_msg_create_failed)
                )
            }
        }
    }

    fun consumeMessage() {
        // Only the message is cleared, and submitting keeps its current value.
        _state.value = _state.value.copy(message = null)
    }

    /** Steps after the relation belong to the role it created; without it they would start another. */
    private fun requireRoleId(): Long =
        AiFamilyCreationStore.loadRoleId() ?: error(getString(R.string.afb_msg_role_id_missing))

    private fun getString(res: Int): String = getApplication<Application>().getString(res)
}
