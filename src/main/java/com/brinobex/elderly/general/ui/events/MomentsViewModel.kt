/*
 * Holds the moments page state in one StateFlow and fills it from the repository. loadHome and
 * loadAlbum each run a coroutine in viewModelScope that sets isLoading, awaits MomentsRepository,
 * and then writes either the result or an error message. loadAlbum and refreshSelectedAlbum first
 * read MomentsAlbumStore and use a hit directly. shouldLoadMomentsHome decides whether a home load
 * is needed at all.
 */
package com.brinobex.elderly.general.ui.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MomentsViewModel : ViewModel() {
    private val _uiState = MutableStateFlow(MomentsPageState())
    val uiState: StateFlow<MomentsPageState> = _uiState.asStateFlow()

    fun loadHome(forceRefresh: Boolean = false) {
        // The load is skipped while another load is running or when albums are already present,
        // unless forceRefresh is set. For example, with empty monthly and team lists and isLoading
        // false, the home page loads even without forceRefresh.
        if (!shouldLoadMomentsHome(
                moments = _uiState.value.moments,
                isLoading = _uiState.value.isLoading,
                forceRefresh = forceRefresh
            )
        ) {
            return
        }

        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, message = null) }
            try {
                val momentsState = MomentsRepository.loadHome()
                _uiState.update { state ->
                    state.copy(
                        moments = momentsState,
                        isLoading = false,
                        message = null
                    )
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that cancelling viewModelScope still stops the
                // coroutine and does not show up as an error message.
                throw cause
            } catch (cause: Throwable) {
                // Any other failure keeps the previous moments and shows the exception message, or
                // the fixed fallback text when there is none.
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        message = cause.message ?: "精彩瞬间加载失败，请稍后重试"
                    )
                }
            }
        }
    }

    fun loadAlbum(albumId: String, forceRefresh: Boolean = false) {
        // forceRefresh skips both the busy check and the same-album check, but the cache lookup
        // below still runs.
        if (!forceRefresh && _uiState.value.isLoading) return
        if (!forceRefresh && _uiState.value.selectedAlbum?.id == albumId) return

        val cachedAlbum = MomentsAlbumStore.get(albumId)
        // A cached album is shown at once, without changing isLoading or calling the repository.
        if (cachedAlbum != null) {
            _uiState.update { state -> state.copy(selectedAlbum = cachedAlbum, message = null) }
            return
        }

        viewModelScope.launch {
            _uiState.update { state -> state.copy(isLoading = true, message = null) }
            try {
                val album = MomentsRepository.loadAlbum(albumId)
                // A null album from the repository clears selectedAlbum and sets the not-found
                // message.
                _uiState.update { state ->
                    state.copy(
                        selectedAlbum = album,
                        isLoading = false,
                        message = if (album == null) "相册不存在" else null
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Throwable) {
                _uiState.update { state ->
                    state.copy(
                        isLoading = false,
                        message = cause.message ?: "相册加载失败，请稍后重试"
                    )
                }
            }
        }
    }

    fun refreshSelectedAlbum(albumId: String) {
        // Only the store is read here, so an album missing from it leaves the current selection
        // unchanged.
        val album = MomentsAlbumStore.get(albumId) ?: return
        _uiState.update { state -> state.copy(selectedAlbum = album) }
    }

    fun clearMessage() {
        _uiState.update { state -> state.copy(message = null) }
    }
}

fun shouldLoadMomentsHome(
    moments: MomentsUiState,
    isLoading: Boolean,
    forceRefresh: Boolean
): Boolean {
    // Returns true only when no load is running and either forceRefresh is set or both album lists
    // are empty.
    if (isLoading) return false
    return forceRefresh || !moments.hasAlbums()
}

private fun MomentsUiState.hasAlbums(): Boolean =
    monthlyAlbums.isNotEmpty() || teamAlbums.isNotEmpty()
