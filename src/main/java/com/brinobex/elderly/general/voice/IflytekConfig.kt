/*
 * Build-time credentials of iFlytek's speech services (SparkChain synthesis and recognition). They
 * are not part of the sources: set them and rebuild; while they are blank, the iFlytek engines stay
 * off.
 */
package com.brinobex.elderly.general.voice

object IflytekConfig {
    const val APP_ID = ""
    const val API_KEY = ""
    const val API_SECRET = ""
}
