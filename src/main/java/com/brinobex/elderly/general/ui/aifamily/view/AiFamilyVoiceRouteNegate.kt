/*
 * A callable object that returns the logical inverse of a boolean.
 */
package com.brinobex.elderly.general.ui.aifamily.view

//对布尔值取反。
class AiFamilyVoiceRouteNegate {
    operator fun invoke(value: Boolean): Boolean = !value
}
