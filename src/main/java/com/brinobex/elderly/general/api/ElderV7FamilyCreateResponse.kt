/*
 * Gson target for a family-creation reply carrying role_id and audit_status, both nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class ElderV7FamilyCreateResponse(
    @SerializedName("role_id") val roleId: Long? = null,
    @SerializedName("audit_status") val auditStatus: Int? = null,
)
