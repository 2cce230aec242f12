/*
 * Creates an AudioFocusRequest builder for the given focus gain.
 */
package com.brinobex.elderly.general.api

import android.media.AudioFocusRequest

object AudioFocusRequestBuilderFactory {
  @JvmStatic
  fun newBuilder(focusGain: Int): android.media.AudioFocusRequest.Builder {
    return AudioFocusRequest.Builder(focusGain)
  }
}
