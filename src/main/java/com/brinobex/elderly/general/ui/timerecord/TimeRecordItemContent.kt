/*
 * Renders one time-record card for each lazy-list index. It routes the card's play, pause, click
 * and offset events back to the owner's callbacks and its shared offset map.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.general.api.ElderV6MemoryItem

private class TimeRecordItemContent(
    private val items: List<ElderV6MemoryItem>,
    private val activeVideoId: String?,
    private val onActiveVideoChange: (String?) -> Unit,
    private val onImageRecordClick: (ElderV6MemoryItem, Int) -> Unit,
    private val onVideoRecordClick: (ElderV6MemoryItem) -> Unit,
    private val videoItemOffsets: SnapshotStateMap<String, Pair<Int, Int>>,
) : @Composable (LazyItemScope, @ParameterName("index") Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        with(scope) {
            // items[index] throws past the end, so items must match the item count given to the
            // lazy list.
            val item = items[index]
            // The same key is compared with activeVideoId and used for the offset map, so both
            // stay tied to one record.
            val recordKey = item.recordKey()
            // Only the card whose key equals activeVideoId is told to play. A finished video clears
            // the active id to null rather than naming another card.
            TimeRecordCard(
                item = item,
                isActiveVideo = activeVideoId == recordKey,
                onVideoFinished = { onActiveVideoChange(null) },
                onImageClick = { imageIndex -> onImageRecordClick(item, imageIndex) },
                onVideoClick = { onVideoRecordClick(item) },
                onVideoItemOffsetsChanged = { offsets ->
                    if (offsets == null) {
                        // A null offset removes this record's entry rather than storing null.
                        videoItemOffsets.remove(recordKey)
                    } else {
                        // A write to the SnapshotStateMap notifies readers in composition; a
                        // repeated key overwrites the earlier pair.
                        videoItemOffsets[recordKey] = offsets
                    }
                },
                modifier = Modifier.padding(bottom = 12.dp),
            )
        }
    }
}
