/*
 * Pure checks used before activity registration: one reports whether a user's profile has a name,
 * a sex of 1 or 2 and a birthday, and the other returns the form's first error message in a fixed
 * order, or null when every check passes.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.UserInfo
import java.time.LocalDate
import java.time.format.DateTimeParseException

fun hasCompleteRegistrationProfile(userInfo: UserInfo?): Boolean {
    return userInfo?.let {
        !it.name.isNullOrBlank() && it.sex in 1..2 && !it.birthday.isNullOrBlank()
    } ?: false
}

// ── 表单纯函数校验 ───────────────────────────────────────────────────
/**
 * 返回首个错误提示；null 表示通过。
 */
fun validateForm(form: ActivityFormState): String? {
    if (form.name.trim().isBlank()) return "请填写姓名"
    val birthday = form.birthday.trim()
    if (!birthday.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) return "生日格式应为 YYYY-MM-DD"
    try {
        // The regex only checks the shape; parsing also rejects impossible dates such as
        // 2023-02-30.
        LocalDate.parse(birthday)
    } catch (e: DateTimeParseException) {
        return "请输入有效生日"
    }
    if (form.sex !in 1..2) return "请选择性别"
    if (form.community.isBlank()) return "尚未绑定所属社区，请联系社区工作人员"
    if (!form.agreed) return "请先阅读并同意活动免责声明"
    return null
}
