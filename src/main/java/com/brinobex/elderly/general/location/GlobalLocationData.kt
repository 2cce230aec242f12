/*
 * Location record with a required city and coordinates, plus optional finer address parts that
 * default to null.
 */
package com.brinobex.elderly.general.location

data class GlobalLocationData(
    val city: String,    // 市名（如“北京市”）
    val latitude: Double, // 纬度（如39.9042）
    val longitude: Double, // 经度（如116.4074）
    val province: String? = null,
    val district: String? = null,
    val street: String? = null,
    val addressLine: String? = null
)
