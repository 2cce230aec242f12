/*
 * Limits custom relation text to 10 characters. A relation can be submitted only when one is
 * chosen, no submit is already running, and, for the "other" value 10, the custom text is not
 * blank.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

const val AiFamilyCustomTextMaxLength = 10
const val AiFamilyOtherRelationValue = 10

fun limitAiFamilyCustomText(value: String): String {
    return value.take(AiFamilyCustomTextMaxLength)
}

fun hasAiFamilyCustomText(value: String): Boolean {
    return value.trim().isNotEmpty()
}

fun canSubmitAiFamilyRelation(
    selectedRelation: Int?,
    otherRelationName: String,
    submitting: Boolean,
): Boolean {
    return selectedRelation != null &&
        !submitting &&
        (selectedRelation != AiFamilyOtherRelationValue || hasAiFamilyCustomText(otherRelationName))
}
