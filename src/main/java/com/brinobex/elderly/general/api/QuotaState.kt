/*
 * Quota states that Gson reads from lowercase JSON strings through each constant's SerializedName.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

enum class QuotaState {
    @SerializedName("done")
    Done,
    @SerializedName("none")
    None,
    @SerializedName("pending")
    Pending,
    @SerializedName("unpaid")
    Unpaid
}
