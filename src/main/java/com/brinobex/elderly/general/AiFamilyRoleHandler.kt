/*
 * Function object that passes a nullable id straight to the view model's showAiFamilyRole.
 */
package com.brinobex.elderly.general

import com.brinobex.elderly.general.ui.home.HomeViewModel

internal class AiFamilyRoleHandler(
    private val receiver: HomeViewModel
) : Function1<Long?, Unit> {
    override fun invoke(roleId: Long?) {
        receiver.showAiFamilyRole(roleId)
    }
}
