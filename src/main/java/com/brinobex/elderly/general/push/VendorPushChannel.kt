/*
 * Maps each vendor push channel to its JPush platform number and a label used in log lines.
 */
package com.brinobex.elderly.general.push

enum class VendorPushChannel(val platform: Int, val idLabel: String) {
    XIAOMI(1, "小米 RegID"),
    HUAWEI(2, "华为 Token"),
    MEIZU(3, "魅族 PushID"),
    OPPO(4, "OPPO RegisterID"),
    VIVO(5, "vivo RegID"),
    HONOR(7, "荣耀 Token"),
    FCM(8, "FCM Token")
}
