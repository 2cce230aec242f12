/*
 * Maps each app feature that needs a runtime permission to the Android permission it requires and
 * the user-facing text shown when asking for it. Several features share one Android permission, so
 * callers key requests and messages by feature rather than by permission string. They read
 * androidPermissions for the actual set of permissions to request.
 */
package com.brinobex.elderly.general.permission

import android.Manifest

/**
 * Each entry carries a primary permission, a short guide message, and a title and body explaining
 * why access is requested.
 */
enum class AppPermission(
    val androidPermission: String,
    val guideMessage: String,
    val explanationTitle: String,
    val explanation: String
) {
    /**
     * ScanCamera and ReportCamera both resolve to CAMERA and differ only in their texts, so
     * granting one also covers the other.
     */
    ScanCamera(
        androidPermission = Manifest.permission.CAMERA,
        guideMessage = "请授权相机权限后使用扫一扫",
        explanationTitle = "申请访问相机权限",
        explanation = "用于扫描二维码，识别您主动扫描的内容。"
    ),
    ReportCamera(
        androidPermission = Manifest.permission.CAMERA,
        guideMessage = "请授权相机权限后拍摄报告",
        explanationTitle = "申请访问相机权限",
        explanation = "用于拍摄健康报告，上传后进行报告分析。"
    ),
    VoiceInput(
        androidPermission = Manifest.permission.RECORD_AUDIO,
        guideMessage = "请授权麦克风权限后使用语音输入",
        explanationTitle = "申请访问麦克风权限",
        explanation = "用于录制您按住说话时的语音，识别为文字并与助手交流。"
    ),
    VoiceCall(
        androidPermission = Manifest.permission.RECORD_AUDIO,
        guideMessage = "请授权麦克风权限后使用语音通话",
        explanationTitle = "申请访问麦克风权限",
        explanation = "用于采集通话中的语音，实现与助手实时语音交流。"
    ),
    SaveMedia(
        androidPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE,
        guideMessage = "请授权存储权限后保存图片或视频",
        explanationTitle = "申请访问存储权限",
        explanation = "用于将您选择的图片或视频保存到手机相册。"
    ),
    WeatherLocation(
        androidPermission = Manifest.permission.ACCESS_COARSE_LOCATION,
        guideMessage = "请授权位置权限后获取当地天气所需的位置",
        explanationTitle = "申请访问定位权限",
        explanation = "用于获取您当前所在城市，为您提供当地天气信息。"
    ),
    CurrentLocation(
        androidPermission = Manifest.permission.ACCESS_COARSE_LOCATION,
        guideMessage = "请授权位置权限后查询当前位置",
        explanationTitle = "申请访问定位权限",
        explanation = "用于获取您当前所在位置，回答您关于所在地点的查询。"
    ),
    CallContacts(
        androidPermission = Manifest.permission.READ_CONTACTS,
        guideMessage = "请授权通讯录权限后按姓名拨号",
        explanationTitle = "申请访问通讯录权限",
        explanation = "用于查找您指定联系人的电话号码，完成按姓名拨号。"
    ),
    MessageContacts(
        androidPermission = Manifest.permission.READ_CONTACTS,
        guideMessage = "请授权通讯录权限后按姓名发送短信",
        explanationTitle = "申请访问通讯录权限",
        explanation = "用于查找您指定联系人的电话号码，打开短信编辑页面。"
    ),
    PhoneCall(
        androidPermission = Manifest.permission.CALL_PHONE,
        guideMessage = "请授权电话权限后拨打电话",
        explanationTitle = "申请访问电话权限",
        explanation = "用于拨打您指定的电话号码或联系人的电话。"
    ),
    ReminderNotifications(
        androidPermission = Manifest.permission.POST_NOTIFICATIONS,
        guideMessage = "请授权通知权限以接收提醒",
        explanationTitle = "申请通知权限",
        explanation = "用于在您设置的提醒到期时显示通知，提示您及时查看。"
    );

    /**
     * This is derived on each read. Every feature requests just its single permission except
     * CurrentLocation, which asks for coarse and fine location together.
     */
    val androidPermissions: Array<String>
        get() = if (this == CurrentLocation) {
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        } else {
            // For example, WeatherLocation yields only ACCESS_COARSE_LOCATION, even though
            // CurrentLocation shares that same primary permission.
            arrayOf(androidPermission)
        }
}
