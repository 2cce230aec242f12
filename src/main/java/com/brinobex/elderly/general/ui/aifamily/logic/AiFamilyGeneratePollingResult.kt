/*
 * The two outcomes a generate-polling step can report: Success or Pending.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

internal enum class AiFamilyGeneratePollingResult {
    Success,
    Pending
}
