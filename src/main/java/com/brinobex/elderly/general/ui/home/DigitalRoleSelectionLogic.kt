/*
 * Chooses which digital role, and which scene of each role, to show after the role list is
 * refreshed or first shown. The current role is kept when asked and still present. Scene indexes
 * follow the previously visible scene by config id or video. Otherwise they clamp or default to
 * the first entry.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.api.DigitalRoleItem
import com.brinobex.elderly.general.ui.home.component.sceneVideoConfigs
import com.brinobex.elderly.general.ui.home.component.sceneVideos

internal object DigitalRoleSelectionLogic {
  fun roleIdAfterRefresh(
    items: List<DigitalRoleItem>,
    currentRoleId: Int?,
    serverRoleId: Int?,
    preserveSelection: Boolean,
  ): Int? {
    // Falls back to the server's role when preservation is off or the current role is gone.
    return currentRoleId
      ?.takeIf { preserveSelection && items.any { role -> role.id == it } }
      ?: serverRoleId
  }

  fun refreshedSceneIndexes(
    previous: List<DigitalRoleItem>,
    indexes: Map<Int, Int>,
    incoming: List<DigitalRoleItem>,
  ): Map<Int, Int> {
    return buildMap {
      incoming.forEach { role ->
        val roleId = role.id ?: return@forEach
        val previousRole = previous.firstOrNull { it.id == roleId }
        val visibleScenes = previousRole?.sceneVideos().orEmpty()
        val incomingScenes = role.sceneVideos()
        val previousIndex = indexes[roleId] ?: 0
        val visibleScene = visibleScenes.getOrNull(previousIndex)
        val previousConfig = previousRole?.sceneVideoConfigs().orEmpty()
        val visibleConfig = previousConfig.getOrNull(previousIndex)
        // A known config id is matched only by id; otherwise the same video at the same index,
        // then anywhere; failing that, the old index is clamped, e.g. 4 with 3 scenes gives 2.
        val nextIndex = when {
          visibleConfig?.id != null ->
            role.sceneVideoConfigs().indexOfFirst { it.id == visibleConfig.id }
              .takeIf { it >= 0 }
          visibleScene != null && incomingScenes.getOrNull(previousIndex) == visibleScene -> previousIndex
          visibleScene != null -> incomingScenes.indexOf(visibleScene).takeIf { it >= 0 }
          else -> null
        } ?: previousIndex.coerceIn(0, (incomingScenes.lastIndex).coerceAtLeast(0))
        put(roleId, nextIndex)
      }
    }
  }

  fun roleForProfile(
    items: List<DigitalRoleItem>,
    profileId: Int,
    roleId: Int? = null,
  ): DigitalRoleItem? {
    // Roles without an id are never returned.
    return items.firstOrNull { role ->
      role.profileId == profileId && (roleId == null || role.id == roleId) && role.id != null
    }
  }

  fun initialIndex(
    items: List<DigitalRoleItem>,
    selectedRoleId: Int?,
    avatarId: Int? = null,
  ): Int {
    // Preference order: selected role id, then the avatar's profile, else the first item.
    if (selectedRoleId != null) {
      val roleIndex = items.indexOfFirst { it.id == selectedRoleId }
      if (roleIndex >= 0) return roleIndex
    }
    if (avatarId != null) {
      val profileIndex = items.indexOfFirst { it.profileId == avatarId }
      if (profileIndex >= 0) return profileIndex
    }
    return 0
  }
}
