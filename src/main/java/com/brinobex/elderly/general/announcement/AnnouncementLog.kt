/*
 * The announcement flow's log line, under one tag so a whole announcement can be followed.
 */
package com.brinobex.elderly.general.announcement

import cn.velravel.common.kt.logI

fun logAnnouncement(message: String) = logI(message, "主动播报")
