/*
 * Subclasses the JPush common service unchanged, with no overrides or state.
 */
package com.brinobex.elderly.general.push

import cn.jpush.android.service.JCommonService

class ElderlyJCommonService : JCommonService()
