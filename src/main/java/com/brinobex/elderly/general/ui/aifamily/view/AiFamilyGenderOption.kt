package com.brinobex.elderly.general.ui.aifamily.view

/** 常用性别快捷项：女孩、男孩。 */
enum class AiFamilyGenderOption { Girl, Boy }
