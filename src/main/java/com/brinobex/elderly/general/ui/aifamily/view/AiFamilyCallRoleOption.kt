/*
 * Lists call-role presets, pairing each label resource with the fixed text stored as its role.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.annotation.StringRes
import com.brinobex.elderly.general.R

/** Call-role preset chips; [callRole] is the stored value, empty for [Other]. */
enum class AiFamilyCallRoleOption(@param:StringRes val labelRes: Int, val callRole: String) {
    Spouse(R.string.afb_call_role_spouse, "老伴"),
    Father(R.string.afb_call_role_father, "爸爸"),
    Mother(R.string.afb_call_role_mother, "妈妈"),
    Grandfather(R.string.afb_call_role_grandfather, "爷爷"),
    Grandmother(R.string.afb_call_role_grandmother, "奶奶"),
    MaternalGrandfather(R.string.afb_call_role_maternal_grandfather, "姥爷"),
    MaternalGrandmother(R.string.afb_call_role_maternal_grandmother, "姥姥"),
    /**
     * Other alone has an empty callRole and takes its label from a companion-named resource.
     */
    Other(R.string.afb_companion_other, "")
}
