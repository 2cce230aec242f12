/*
 * Pairs a drawable and a string resource for one home bottom action.
 */
package com.brinobex.elderly.general.ui.home

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

data class HomeBottomActionItem(
  @DrawableRes val drawableRes: Int,
  @StringRes val labelRes: Int,
)
