/*
 * Maps relation codes to an inferred gender and a starting age.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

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
