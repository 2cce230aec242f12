/*
 * A content-type lambda that returns null for every item, so all items share one type.
 */
package com.brinobex.elderly.general.ui.timerecord

private val TimeRecordNoContentType = { _: Any -> null }
