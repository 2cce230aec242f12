/*
 * Turns vertical drags into continuous movement of a shared wheel position, counted in items
 * rather than pixels. A drag start cancels any animation held in animationJob. Each move shifts
 * and clamps centerPosition. A normal end and a cancel both pass the same state to
 * settleSelection.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class AiFamilyAgeWheelDragHandler(
    private val animationJob: MutableState<Job?>,
    private val coroutineScope: CoroutineScope,
    private val centerPosition: MutableFloatState,
    private val selectedAge: Int,
    private val hapticFeedback: HapticFeedback,
    private val onAgeSelected: (Int) -> Unit,
    private val nearDistancePx: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragStart = {
                animationJob.value?.cancel()
            },
            onDragEnd = {
                settleSelection(coroutineScope, centerPosition, animationJob, selectedAge, hapticFeedback, onAgeSelected)
            },
            onDragCancel = {
                settleSelection(coroutineScope, centerPosition, animationJob, selectedAge, hapticFeedback, onAgeSelected)
            },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                val nextPosition = centerPosition.floatValue - (dragAmount / nearDistancePx)
                centerPosition.floatValue = nextPosition.coerceIn(0f, 119f)
            }
        )
    }
}
