/*
 * A failed health-device request: the API or HTTP status code as text (e.g. "401", "409") and the
 * message shown to the user.
 */
package com.brinobex.elderly.general.api

class HealthDeviceRequestFailure(val code: String, message: String?) : Exception(message)
