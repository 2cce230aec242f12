/*
 * Receives JPush SDK callbacks and passes the few that need action to the app's push helpers. A
 * new registration ID goes first to PushDebugIds and then to
 * JPushInitializer.uploadRegistrationId, which decides whether to send it to the server. A
 * notification tap hands its extras to PushClickBridge, and command results reach PushDebugIds
 * before being logged. Every other callback only writes a log line under the JPush tag.
 */
package com.brinobex.elderly.general.push

import android.content.Context
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import cn.velravel.common.kt.logI


/**
 * JPush Native 消息接收器。
 *
 * 处理注册 ID 上报、命令结果日志和通知点击事件；自定义消息只记录。
 */
class ElderlyJPushReceiver : JPushMessageReceiver() {

    /**
     * The same ID can also arrive from JPushInitializer.initialize, so duplicate suppression is
     * left to uploadRegistrationId.
     */
    override fun onRegister(context: Context, registrationId: String) {
        PushDebugIds.onRegistered(registrationId)
        logI("收到极光注册 ID：$registrationId", TAG)
        JPushInitializer.uploadRegistrationId(context, registrationId)
    }

    override fun onMessage(context: Context, customMessage: CustomMessage) {
        logI(
            "收到极光自定义消息：title=${customMessage.title}，message=${customMessage.message}，extra=${customMessage.extra}",
            TAG
        )
    }

    override fun onNotifyMessageArrived(context: Context, notificationMessage: NotificationMessage) {
        logI(
            "收到极光通知：title=${notificationMessage.notificationTitle}，content=${notificationMessage.notificationContent}，extra=${notificationMessage.notificationExtras}",
            TAG
        )
    }

    override fun onNotifyMessageOpened(context: Context, notificationMessage: NotificationMessage) {
        logI(
            "用户点击极光通知：title=${notificationMessage.notificationTitle}，extra=${notificationMessage.notificationExtras}",
            TAG
        )
        // Only the extras map is passed on; the title is used for logging alone.
        PushClickBridge.handleNotificationOpened(context, notificationMessage.notificationExtras)
    }

    override fun onCommandResult(context: Context, cmdMessage: CmdMessage) {
        PushDebugIds.onCommandResult(cmdMessage)
        logI(
            "极光命令回调：cmd=${cmdMessage.cmd}，code=${cmdMessage.errorCode}，msg=${cmdMessage.msg}",
            TAG
        )
    }

    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage) {
        logI(
            "极光别名操作结果：sequence=${jPushMessage.sequence}，code=${jPushMessage.errorCode}，alias=${jPushMessage.alias}",
            TAG
        )
    }

    override fun onTagOperatorResult(context: Context, jPushMessage: JPushMessage) {
        logI(
            "极光标签操作结果：sequence=${jPushMessage.sequence}，code=${jPushMessage.errorCode}，tags=${jPushMessage.tags}",
            TAG
        )
    }
}
