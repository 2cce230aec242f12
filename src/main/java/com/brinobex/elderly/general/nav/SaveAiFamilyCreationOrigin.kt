/*
 * Records where AI family creation started in two places: AiFamilyCreationStore and, via
 * rememberAiFamilyCreationOrigin, against the nav controller.
 */
package com.brinobex.elderly.general.nav

import androidx.navigation.NavHostController

import com.brinobex.elderly.general.app.AiFamilyCreationStore

/** 保存并记录 AI 组建家庭开始所属的入口。 */
internal fun saveAiFamilyCreationOrigin(
    navController: NavHostController,
    enteredFromList: Boolean
) {
    AiFamilyCreationStore.saveStartedFromList(enteredFromList)
    navController.rememberAiFamilyCreationOrigin(startedFromList = enteredFromList)
}
