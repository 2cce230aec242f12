package com.brinobex.elderly.general.api

import java.io.IOException

/**
 * Network-layer error with a stable user-facing message.
 */
class NetworkRequestException(
    message: String,
    cause: IOException,
) : IOException(message, cause)
