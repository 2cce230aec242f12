package com.brinobex.elderly.general.ui.aifamily.logic

internal enum class AiFamilyAppearanceSubmitMode {
  DirectNext,
  CheckGenerationStatus,
  UploadPhoto,
  MissingPhoto,
}
