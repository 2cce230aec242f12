/*
 * Receives WeChat Pay's result: WeChat returns to this activity by name, the intent goes to
 * WeChatPayManager.handleIntent with this activity as the handler, and each response is published
 * through WeChatPayManager.onResponse. The activity finishes after every callback.
 */
package com.brinobex.elderly.general.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.brinobex.elderly.general.pay.WeChatPayManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handlePayIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handlePayIntent(intent)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(baseResp: BaseResp?) {
        WeChatPayManager.onResponse(baseResp)
        finish()
    }

    private fun handlePayIntent(intent: Intent?) {
        if (!WeChatPayManager.handleIntent(this, intent, this)) {
            finish()
        }
    }
}
