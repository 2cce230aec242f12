/*
 * Credentials of iFlytek's speech services (SparkChain synthesis and recognition). They are not part
 * of the sources: they are read from the system properties `iflytek.app.id`, `iflytek.api.key` and
 * `iflytek.api.secret`; while they are blank, the iFlytek engines stay off.
 */
package com.brinobex.elderly.general.voice

object IflytekConfig {
    val APP_ID: String = System.getProperty("iflytek.app.id").orEmpty()
    val API_KEY: String = System.getProperty("iflytek.api.key").orEmpty()
    val API_SECRET: String = System.getProperty("iflytek.api.secret").orEmpty()
}
