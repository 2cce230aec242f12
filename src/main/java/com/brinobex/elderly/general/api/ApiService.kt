/*
 * Wraps the elder app's backend API as suspend functions, one per POST endpoint under /api/elder.
 * Each method builds a fresh RxHttp request, adds body fields, and suspends on await() until
 * wrapResponseParser turns the response into a typed result. Many optional fields are left out
 * when null, blank or not positive, and the filtering rules differ from method to method. Failures
 * are thrown from await() to the caller, with one exception: the avatar-generation calls turn code
 * 42202 into an empty result. The object keeps no state between calls. The only outside state it
 * touches is the user id read from AppConfig and the TTS settings written to TtsSettings in
 * getElderGlobalConfig.
 */
package com.brinobex.elderly.general.api

import android.content.Context
import android.net.Uri

import cn.velravel.common.kt.logI

import com.brinobex.elderly.general.api.upload.AliyunOssUploader
import com.brinobex.elderly.general.api.upload.UploadImageCompressor
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.voice.TtsSettings

import java.io.File

import kotlin.reflect.typeOf
import kotlin.reflect.jvm.javaType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import rxhttp.toAwait
import rxhttp.wrapper.exception.ParseException
import rxhttp.wrapper.intercept.LogInterceptor
import rxhttp.wrapper.param.BaseRxHttp
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.utils.UriUtil

/**
 * Every call passes typeOf<T>().javaType to the parser, so generic results such as
 * List<ShopOpenedServiceData> keep their element type instead of being erased. The stdlib opt-in
 * covers that pattern for the whole object. The only field is a constant, so each method works
 * only from its arguments and a newly built request.
 */
@OptIn(ExperimentalStdlibApi::class)
object ApiService {

    /**
     * This is a String because requestFamilyAvatar compares it with ParseException.errorCode. A
     * failure carrying exactly this code becomes a default ElderV7FamilyGenerateResponse instead
     * of an exception.
     */
    const val CODE_NORMAL_RETURN = "42202"

    /** v7/shop/products — 商品列表，type 为空时不传 */
    suspend fun getShopProducts(type: Int? = null, page: Int = 1, pageSize: Int = 50): ShopProductPageData {
        // page and page_size are always sent, with defaults 1 and 50. Any parse or business
        // failure is thrown out of await() rather than returned.
        return RxHttp.postJson("/api/elder/v7/shop/products")
            .apply {
                // Only null is filtered here, so type = 0 is still sent. A caller who wants the
                // field left out must pass null.
                type?.let { add("type", it) }
                add("page", page)
                add("page_size", pageSize)
            }
            .toAwait(BaseRxHttp.wrapResponseParser<ShopProductPageData>(typeOf<ShopProductPageData>().javaType))
            .await()
    }

    /** v7/family/roles — AI 家人角色列表（去掉默认日志拦截器，改用专用日志拦截器） */
    suspend fun getFamilyRoles(): ElderV7FamilyRolesResponse {
        // newBuilder() copies the shared client's settings into a separate builder. Interceptor
        // changes below affect only this one-off client, not the global one. requireNotNull throws
        // IllegalArgumentException if no client has been set up yet.
        val aiClient = requireNotNull(RxHttpManager.getHttpClient()).newBuilder().apply {
            // Removing every LogInterceptor first keeps the response from being logged twice. The
            // dedicated AiFamilyRolesLoggingInterceptor is added in its place.
            interceptors().removeAll { it is LogInterceptor }
            addInterceptor(AiFamilyRolesLoggingInterceptor())
        }.build()
        // RxHttp still builds the OkHttp Request, meaning the URL and the empty JSON body. Only
        // execution is moved onto the custom client.
        val request = RxHttp.postJson("/api/elder/v7/family/roles").buildRequest()
        // execute() is a blocking OkHttp call, so it is moved to the IO dispatcher to keep it off
        // the caller's thread.
        return withContext(Dispatchers.IO) {
            // use closes the response after onParse returns or throws, so the connection is
            // released on both the success and the failure path.
            aiClient.newCall(request).execute().use { response ->
                BaseRxHttp.wrapResponseParser<ElderV7FamilyRolesResponse>(typeOf<ElderV7FamilyRolesResponse>().javaType)
                    .onParse(response)
            }
        }
    }

    /** v7/family/product — AI 家人产品信息 */
    suspend fun getFamilyProduct(): ElderV7FamilyProductResponse {
        return RxHttp.postJson("/api/elder/v7/family/product")
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV7FamilyProductResponse>(typeOf<ElderV7FamilyProductResponse>().javaType))
            .await()
    }

    /** v7/family/highlight — AI 家人亮点信息 */
    suspend fun getFamilyHighlight(): ElderV7FamilyHighlightResponse {
        return RxHttp.postJson("/api/elder/v7/family/highlight")
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV7FamilyHighlightResponse>(typeOf<ElderV7FamilyHighlightResponse>().javaType))
            .await()
    }

    /** v7/family/order — AI 家人产品下单（product_id 仅在大于 0 时传） */
    suspend fun createFamilyOrder(productId: Long? = null): ElderV7FamilyOrderResponse {
        return RxHttp.postJson("/api/elder/v7/family/order")
            .apply {
                // A null, zero or negative id leaves product_id out entirely. For example,
                // productId = 0 sends an empty body.
                productId?.takeIf { it > 0 }?.let { add("product_id", it) }
            }
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV7FamilyOrderResponse>(typeOf<ElderV7FamilyOrderResponse>().javaType))
            .await()
    }

    /** v7/family/create — AI 家人创建或补充信息；空白字段不传，user_question 最多 255 字 */
    suspend fun createFamilyMember(
        roleId: Long? = null,
        relation: Int? = null,
        relationText: String? = null,
        photoUrl: String? = null,
        callName: String? = null,
        callRole: String? = null,
        age: Int? = null,
        gender: Int? = null,
        voiceId: Long? = null,
        userQuestion: String? = null,
    ): ElderV7FamilyCreateResponse {
        // Fields are added one by one only when they carry a value. An update can therefore send
        // just the fields that changed.
        return RxHttp.postJson("/api/elder/v7/family/create")
            .apply {
                // roleId and voiceId must be greater than 0. relation, age and gender, by
                // contrast, are sent for any non-null value, including 0 or negatives.
                roleId?.takeIf { it > 0 }?.let { add("role_id", it) }
                relation?.let { add("relation", it) }
                // The blank test does not trim the value it sends. So "   " is dropped, but " Mom
                // " goes out with its spaces.
                relationText?.takeIf { it.isNotBlank() }?.let { add("relation_text", it) }
                photoUrl?.takeIf { it.isNotBlank() }?.let { add("photo_url", it) }
                callName?.takeIf { it.isNotBlank() }?.let { add("call_name", it) }
                callRole?.takeIf { it.isNotBlank() }?.let { add("call_role", it) }
                age?.let { add("age", it) }
                gender?.let { add("gender", it) }
                voiceId?.takeIf { it > 0 }?.let { add("voice_id", it) }
                // The cap applies after the blank test and counts UTF-16 chars without trimming. A
                // 300-char question sends its first 255 chars, and leading spaces count toward
                // that limit.
                userQuestion?.takeIf { it.isNotBlank() }?.let { add("user_question", it.take(255)) }
            }
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV7FamilyCreateResponse>(typeOf<ElderV7FamilyCreateResponse>().javaType))
            .await()
    }

    /** v3/shop/product — 商品详情 */
    suspend fun getShopProduct(productId: Long): ShopProductData {
        // product_id is always sent. No range check is made on it here, unlike createFamilyOrder.
        return RxHttp.postJson("/api/elder/v3/shop/product")
            .add("product_id", productId)
            .toAwait(BaseRxHttp.wrapResponseParser<ShopProductData>(typeOf<ShopProductData>().javaType))
            .await()
    }

    /** v3/shop/value-added/list — 已开通服务列表 */
    suspend fun getShopOpenedServices(): List<ShopOpenedServiceData> {
        // The parser gets the full List<ShopOpenedServiceData> Java type, so each element is built
        // as ShopOpenedServiceData rather than a generic map.
        return RxHttp.postJson("/api/elder/v3/shop/value-added/list")
            .toAwait(BaseRxHttp.wrapResponseParser<List<ShopOpenedServiceData>>(typeOf<List<ShopOpenedServiceData>>().javaType))
            .await()
    }

    /** v3/shop/order/preview — 订单预览 */
    suspend fun previewShopOrder(productId: Long, num: Int): ShopOrderPreviewData {
        // num is sent exactly as given. No range check happens on the client, so 0 or negative
        // quantities reach the server.
        return RxHttp.postJson("/api/elder/v3/shop/order/preview")
            .add("product_id", productId)
            .add("num", num)
            .toAwait(BaseRxHttp.wrapResponseParser<ShopOrderPreviewData>(typeOf<ShopOrderPreviewData>().javaType))
            .await()
    }

    /** v3/shop/order/pay — 订单支付 */
    suspend fun payShopOrder(orderId: Long): ShopOrderPayData {
        // Only order_id is sent. Any payment-channel details come back inside ShopOrderPayData.
        return RxHttp.postJson("/api/elder/v3/shop/order/pay")
            .add("order_id", orderId)
            .toAwait(BaseRxHttp.wrapResponseParser<ShopOrderPayData>(typeOf<ShopOrderPayData>().javaType))
            .await()
    }

    /** v7/shop/orders — 订单列表，filter 为空时不传 */
    suspend fun getShopOrders(page: Int = 1, pageSize: Int = 50, filter: String? = null): ShopOrderPageData {
        // page and page_size are always sent. filter is left out only when null, so an empty
        // string is still sent as "filter": "".
        return RxHttp.postJson("/api/elder/v7/shop/orders")
            .add("page", page)
            .add("page_size", pageSize)
            .apply { filter?.let { add("filter", it) } }
            .toAwait(BaseRxHttp.wrapResponseParser<ShopOrderPageData>(typeOf<ShopOrderPageData>().javaType))
            .await()
    }

    /** v3/shop/order/detail — 订单详情 */
    suspend fun getShopOrderDetail(orderId: Long): ShopOrderData {
        // Reads a single order by id. The same order_id field feeds the cancel and refund calls
        // below.
        return RxHttp.postJson("/api/elder/v3/shop/order/detail")
            .add("order_id", orderId)
            .toAwait(BaseRxHttp.wrapResponseParser<ShopOrderData>(typeOf<ShopOrderData>().javaType))
            .await()
    }

    /** v3/shop/order/cancel — 取消订单 */
    suspend fun cancelShopOrder(orderId: Long): ShopOrderCancelData {
        return RxHttp.postJson("/api/elder/v3/shop/order/cancel")
            .add("order_id", orderId)
            .toAwait(BaseRxHttp.wrapResponseParser<ShopOrderCancelData>(typeOf<ShopOrderCancelData>().javaType))
            .await()
    }

    /** v6/shop/order/refund/preview — 申请退款前预览 */
    suspend fun getShopOrderRefundPreview(orderId: Long): ShopOrderRefundPreviewData {
        // This preview and the refund submission below are separate requests. Nothing in this
        // object forces the preview to be fetched first.
        return RxHttp.postJson("/api/elder/v6/shop/order/refund/preview")
            .add("order_id", orderId)
            .toAwait(BaseRxHttp.wrapResponseParser<ShopOrderRefundPreviewData>(typeOf<ShopOrderRefundPreviewData>().javaType))
            .await()
    }

    /** v6/shop/order/refund — 申请退款；reason 大于 0 才传，remark 去空白后最多 200 字 */
    suspend fun applyShopOrderRefund(
        orderId: Long,
        reason: Int? = null,
        remark: String? = null
    ): ShopOrderRefundApplyData {
        return RxHttp.postJson("/api/elder/v6/shop/order/refund")
            .add("order_id", orderId)
            .apply {
                // A reason of 0 or below is treated as "none" and left out, the same as null.
                reason?.let { r -> if (r > 0) add("reason", r) }
                // The steps run in this order: blank test, then trim, then cap at 200. For
                // example, "  ok  " sends "ok", and 250 chars of text with spaces around them send
                // the first 200 trimmed chars.
                remark?.takeIf { it.isNotBlank() }?.trim()?.take(200)?.let { add("remark", it) }
            }
            .toAwait(BaseRxHttp.wrapResponseParser<ShopOrderRefundApplyData>(typeOf<ShopOrderRefundApplyData>().javaType))
            .await()
    }

    /** v7/shop/order/refund/detail — 退款详情 */
    suspend fun getShopOrderRefundDetail(orderId: Long): ShopOrderRefundDetailData {
        return RxHttp.postJson("/api/elder/v7/shop/order/refund/detail")
            .add("order_id", orderId)
            .toAwait(BaseRxHttp.wrapResponseParser<ShopOrderRefundDetailData>(typeOf<ShopOrderRefundDetailData>().javaType))
            .await()
    }

    /** v1/auth/send-code Body: phone */
    suspend fun sendSms(mobile: String) {
        // The result is parsed as Any and discarded. The caller only learns success, or a thrown
        // failure.
        RxHttp.postJson("/api/elder/v1/auth/send-code")
            .add("phone", mobile)
            .toAwait(BaseRxHttp.wrapResponseParser<Any>(typeOf<Any>().javaType))
            .await()
    }

    /** v1/auth/login Body: phone, code；registration_id 去空白后非空才传 */
    suspend fun login(mobile: String, code: String, registrationId: String? = null): LoginData {
        return RxHttp.postJson("/api/elder/v1/auth/login")
            .apply {
                add("phone", mobile)
                add("code", code)
                // The value is trimmed both for the emptiness test and for what is sent. " abc "
                // becomes "abc", and "  " leaves registration_id out.
                registrationId?.takeIf { it.trim().isNotEmpty() }?.let { add("registration_id", it.trim()) }
            }
            .toAwait(BaseRxHttp.wrapResponseParser<LoginData>(typeOf<LoginData>().javaType))
            .await()
    }

    /** v1/user/push-id Body: registration_id */
    suspend fun uploadPushRegistrationId(registrationId: String) {
        // Unlike login, this sends the id untrimmed and unconditionally, even when empty.
        RxHttp.postJson("/api/elder/v1/user/push-id")
            .add("registration_id", registrationId)
            .toAwait(BaseRxHttp.wrapResponseParser<Any>(typeOf<Any>().javaType))
            .await()
    }

    /** v1/agreements Body: type（可选，去空白后非空才传）。不添加公共参数 */
    suspend fun getAgreements(type: String? = null): AgreementsData {
        // type is trimmed before the empty test, so "  " omits the field and " a " sends "a".
        return RxHttp.postJson("/api/elder/v1/agreements")
            .setAssemblyEnabled(false)
            .apply { type?.trim()?.takeIf { it.isNotEmpty() }?.let { add("type", it) } }
            .toAwait(BaseRxHttp.wrapResponseParser<AgreementsData>(typeOf<AgreementsData>().javaType))
            .await()
    }

    /** v1/config — 获取应用全局配置（含 TTS 配置） */
    suspend fun getElderGlobalConfig(): ElderGlobalConfigData {
        // 发请求时的用户 id
        val userId = AppConfig.getUserId()
        // If the request fails, await() throws before TtsSettings is touched, so the earlier TTS
        // settings remain in force.
        val config = RxHttp.postJson("/api/elder/v1/config")
            .toAwait(BaseRxHttp.wrapResponseParser<ElderGlobalConfigData>(typeOf<ElderGlobalConfigData>().javaType))
            .await()
        // 仅当请求前后用户 id 一致时才应用后端下发的 TTS 配置
        if (userId == AppConfig.getUserId()) {
            // The user id is compared again after the suspension. This stops a reply to a previous
            // account from overwriting TTS settings after a logout or account switch.
            TtsSettings.applyBackend(config.tts)
        }
        // The config is returned even when the TTS part was skipped. Callers still receive the
        // full data.
        return config
    }

    /** v2/user/profile — 获取个人基础信息 */
    suspend fun getPersonalInfo(): ElderProfileData =
        RxHttp.postJson("/api/elder/v2/user/profile")
            .toAwait(BaseRxHttp.wrapResponseParser<ElderProfileData>(typeOf<ElderProfileData>().javaType))
            .await()

    /** v2/user/interest — 获取兴趣选项列表 */
    suspend fun getInterestOptions(): V2InterestResponse =
        RxHttp.postJson("/api/elder/v2/user/interest")
            .toAwait(BaseRxHttp.wrapResponseParser<V2InterestResponse>(typeOf<V2InterestResponse>().javaType))
            .await()

    /** v2/user/channel-bind — 绑定渠道码 */
    suspend fun bindChannelCode(channelCode: String, bindType: Int): V2ChannelBindResponse =
        RxHttp.postJson("/api/elder/v2/user/channel-bind")
            .add("channel_code", channelCode)
            .add("bind_type", bindType)
            .toAwait(BaseRxHttp.wrapResponseParser<V2ChannelBindResponse>(typeOf<V2ChannelBindResponse>().javaType))
            .await()

    /** v2/channel/list — 渠道码列表 */
    suspend fun getChannelCodeList(): V2ChannelListResponse =
        RxHttp.postJson("/api/elder/v2/channel/list")
            .toAwait(BaseRxHttp.wrapResponseParser<V2ChannelListResponse>(typeOf<V2ChannelListResponse>().javaType))
            .await()

    /** v2/channel/check — 校验渠道码 */
    suspend fun checkChannelCode(channelCode: String): V2ChannelCheckResponse =
        RxHttp.postJson("/api/elder/v2/channel/check")
            .add("channel_code", channelCode)
            .toAwait(BaseRxHttp.wrapResponseParser<V2ChannelCheckResponse>(typeOf<V2ChannelCheckResponse>().javaType))
            .await()

    /** v1/institution/list — 机构列表，items 为空时返回空列表 */
    suspend fun getInstitutionList(): List<InstitutionData> {
        // The list is wrapped in InstitutionListData on the wire. Only its items are handed back.
        val result = RxHttp.postJson("/api/elder/v1/institution/list")
            .toAwait(BaseRxHttp.wrapResponseParser<InstitutionListData>(typeOf<InstitutionListData>().javaType))
            .await()
        // A missing items value becomes an empty list, so callers never need a null check. A
        // non-null empty list passes through unchanged.
        return result.items ?: emptyList()
    }

    /** v2/user/profile/update — 更新基本信息 */
    suspend fun updateBasicInfo(
        name: String,
        sex: Int?,
        birthday: String? = null,
        institutionId: Long? = null,
        medicalHistory: MedicalHistoryData? = null,
        interestIds: List<Int>? = null,
    ) {
        // Every field here goes into one JSON body. Callers must always pass name and sex, even
        // when only other fields change.
        RxHttp.postJson("/api/elder/v2/user/profile/update")
            .apply {
                add("name", name)
                // sex and birthday are passed to add even when null. The next three fields are
                // added only when non-null.
                add("sex", sex)
                add("birthday", birthday)
                // The institution id goes out under the key agency_id, not institution_id.
                if (institutionId != null) add("agency_id", institutionId)
                if (medicalHistory != null) add("medical_history", medicalHistory)
                // medicalHistory and interestIds are added as whole objects, so they appear as
                // nested values in the JSON body rather than flattened fields.
                if (interestIds != null) add("interest_ids", interestIds)
            }
            .toAwait(BaseRxHttp.wrapResponseParser<Any>(typeOf<Any>().javaType))
            .await()
    }

    /** v1/feed/list — 活动/比赛信息列表；type/keyword/kind 为空时不传，filter 默认 all */
    suspend fun getEventFeed(
        type: String? = null,
        keyword: String? = null,
        filter: String = "all",
        kind: String? = null,
    ): EventFeedData {
        return RxHttp.postJson("/api/elder/v1/feed/list")
            .apply {
                // type, keyword and kind are filtered only for null, so keyword = "" is still
                // sent. filter is always present and defaults to "all".
                type?.let { add("type", it) }
                keyword?.let { add("keyword", it) }
                add("filter", filter)
                kind?.let { add("kind", it) }
            }
            .toAwait(BaseRxHttp.wrapResponseParser<EventFeedData>(typeOf<EventFeedData>().javaType))
            .await()
    }

    /** v1/activity/register — 报名活动。body: activity_id */
    suspend fun registerActivity(activityId: Int): ActivityRegisterData {
        // activity_id is an Int here, unlike the Long ids used by the shop endpoints.
        return RxHttp.postJson("/api/elder/v1/activity/register")
            .add("activity_id", activityId)
            .toAwait(BaseRxHttp.wrapResponseParser<ActivityRegisterData>(typeOf<ActivityRegisterData>().javaType))
            .await()
    }

    /** v1/activity/my-registrations — 获取当前用户已报名列表 */
    suspend fun getActivityRegistrations(): List<ActivityRegistrationData> {
        // The response is a bare JSON list, parsed with its full generic type.
        val list = RxHttp.postJson("/api/elder/v1/activity/my-registrations")
            .toAwait(BaseRxHttp.wrapResponseParser<List<ActivityRegistrationData>>(typeOf<List<ActivityRegistrationData>>().javaType))
            .await()
        return list ?: emptyList()
    }

    /** v1/activity/cancel — 取消报名。body: activity_id */
    suspend fun cancelActivityRegistration(activityId: Int): ActivityCancelData {
        // The same activity_id used by registerActivity identifies which registration to drop.
        return RxHttp.postJson("/api/elder/v1/activity/cancel")
            .add("activity_id", activityId)
            .toAwait(BaseRxHttp.wrapResponseParser<ActivityCancelData>(typeOf<ActivityCancelData>().javaType))
            .await()
    }

    /** v1/auth/refresh — 刷新当前令牌 */
    suspend fun refreshToken(): RefreshTokenData {
        // Adds no body fields. The current token is not passed by this method.
        return RxHttp.postJson("/api/elder/v1/auth/refresh")
            .toAwait(BaseRxHttp.wrapResponseParser<RefreshTokenData>(typeOf<RefreshTokenData>().javaType))
            .await()
    }

    /** v1/logout — 登出 */
    suspend fun logout() {
        // This only calls the endpoint. It clears no local state such as AppConfig, so local
        // sign-out handling is left to the caller.
        RxHttp.postJson("/api/elder/v1/logout")
            .toAwait(BaseRxHttp.wrapResponseParser<Any>(typeOf<Any>().javaType))
            .await()
    }

    /** v1/user/destroy — 注销账号 */
    suspend fun destroyAccount() {
        // As with logout, no local data is removed here. The result is discarded after a
        // successful await().
        RxHttp.postJson("/api/elder/v1/user/destroy")
            .toAwait(BaseRxHttp.wrapResponseParser<Any>(typeOf<Any>().javaType))
            .await()
    }

    /** v1/ai/avatar/save Body: avatar_id */
    suspend fun saveAiAvatar(avatarId: Int) {
        RxHttp.postJson("/api/elder/v1/ai/avatar/save")
            .add("avatar_id", avatarId)
            .toAwait(BaseRxHttp.wrapResponseParser<Any>(typeOf<Any>().javaType))
            .await()
    }

    /** v7/digital/roles — 获取数字人列表 */
    suspend fun getDigitalRoles(): DigitalRolesData = requestDigitalRoles(null)

    /** v7/digital/roles scope=default — 获取默认数字人列表 */
    suspend fun getDefaultDigitalRoles(): DigitalRolesData = requestDigitalRoles("default")

    /**
     * This is shared by getDigitalRoles and getDefaultDigitalRoles. A null scope sends an empty
     * body, while "default" sends scope = "default".
     */
    private suspend fun requestDigitalRoles(scope: String?): DigitalRolesData {
        return RxHttp.postJson("/api/elder/v7/digital/roles")
            .apply { scope?.let { add("scope", it) } }
            .toAwait(BaseRxHttp.wrapResponseParser<DigitalRolesData>(typeOf<DigitalRolesData>().javaType))
            .await()
    }

    /** AI 场景开场白提交 */
    suspend fun submitSceneOpening(
        userId: String,
        sceneId: String,
        content: String,
    ): SceneOpeningSubmitData {
        // The endpoint comes from the Url constants, not an inline path. userId is sent as given,
        // not read from AppConfig.
        return RxHttp.postJson(Url.ELDERLY_AI_SCENE_OPENING)
            .add("user_id", userId)
            .add("scene_id", sceneId)
            .add("content", content)
            .toAwait(BaseRxHttp.wrapResponseParser<SceneOpeningSubmitData>(typeOf<SceneOpeningSubmitData>().javaType))
            .await()
    }

    /** v4/digital/roles/select Body: digital_roleid。选择当前数字人 */
    suspend fun selectDigitalRole(roleId: Int): DigitalRoleSelectData {
        // The id is an Int sent under digital_roleid, the same key used by updateDigitalRole.
        return RxHttp.postJson("/api/elder/v4/digital/roles/select")
            .add("digital_roleid", roleId)
            .toAwait(BaseRxHttp.wrapResponseParser<DigitalRoleSelectData>(typeOf<DigitalRoleSelectData>().javaType))
            .await()
    }

    /** v4/digital/roles/update Body: digital_roleid 必填，name/relation/call_user/call_role/avatar 为空时不传 */
    suspend fun updateDigitalRole(request: DigitalRoleUpdateRequest): DigitalRoleItem {
        // digital_roleid is always sent. The optional fields are filtered only for null, so an
        // empty string is sent and can overwrite a value, unlike createFamilyMember, which drops
        // blanks.
        return RxHttp.postJson("/api/elder/v4/digital/roles/update")
            .add("digital_roleid", request.digitalRoleId)
            .apply {
                request.name?.let { add("name", it) }
                request.relation?.let { add("relation", it) }
                request.callUser?.let { add("call_user", it) }
                request.callRole?.let { add("call_role", it) }
                request.avatar?.let { add("avatar", it) }
            }
            .toAwait(BaseRxHttp.wrapResponseParser<DigitalRoleItem>(typeOf<DigitalRoleItem>().javaType))
            .await()
    }

    /** v1/version/check — 检查老人端应用版本更新 */
    suspend fun checkElderVersionUpdate(): ElderVersionCheckData {
        return RxHttp.postJson("/api/elder/v1/version/check")
            .toAwait(BaseRxHttp.wrapResponseParser<ElderVersionCheckData>(typeOf<ElderVersionCheckData>().javaType))
            .await()
    }

    /** v1/team/join-info — 入团信息预览 */
    suspend fun getTeamJoinInfo(tid: Int): TeamJoinPreviewData {
        // Both team calls send just tid. This one previews, and submitTeamJoin applies.
        return RxHttp.postJson("/api/elder/v1/team/join-info")
            .add("tid", tid)
            .toAwait(BaseRxHttp.wrapResponseParser<TeamJoinPreviewData>(typeOf<TeamJoinPreviewData>().javaType))
            .await()
    }

    /** v1/team/join — 申请入团 */
    suspend fun submitTeamJoin(tid: Int): TeamJoinData {
        return RxHttp.postJson("/api/elder/v1/team/join")
            .add("tid", tid)
            .toAwait(BaseRxHttp.wrapResponseParser<TeamJoinData>(typeOf<TeamJoinData>().javaType))
            .await()
    }

    /** v2/match/detail — 赛事详情 */
    suspend fun getMatchDetail(matchId: Int): MatchDetailData {
        return RxHttp.postJson("/api/elder/v2/match/detail")
            .add("match_id", matchId)
            .toAwait(BaseRxHttp.wrapResponseParser<MatchDetailData>(typeOf<MatchDetailData>().javaType))
            .await()
    }

    /** v2/activity/detail — 活动详情 */
    suspend fun getActivityDetail(activityId: Int): V2ActivityDetailData {
        return RxHttp.postJson("/api/elder/v2/activity/detail")
            .add("activity_id", activityId)
            .toAwait(BaseRxHttp.wrapResponseParser<V2ActivityDetailData>(typeOf<V2ActivityDetailData>().javaType))
            .await()
    }

    /** v2/match/signin — 比赛签到 */
    suspend fun submitMatchSignIn(payload: String): MatchSignInData {
        // payload is forwarded unchanged as a single string field. No parsing or validation
        // happens on the client.
        return RxHttp.postJson("/api/elder/v2/match/signin")
            .add("payload", payload)
            .toAwait(BaseRxHttp.wrapResponseParser<MatchSignInData>(typeOf<MatchSignInData>().javaType))
            .await()
    }

    /** v2/match/ranking — 赛事排名 */
    suspend fun getMatchRanking(matchId: Int): MatchRankingData {
        return RxHttp.postJson("/api/elder/v2/match/ranking")
            .add("match_id", matchId)
            .toAwait(BaseRxHttp.wrapResponseParser<MatchRankingData>(typeOf<MatchRankingData>().javaType))
            .await()
    }

    /** v3/photos — 精彩瞬间首页 */
    suspend fun getMomentsHome(): V3PhotoSummaryData {
        // Takes no parameters. The summary is whatever the server returns for the current session.
        return RxHttp.postJson("/api/elder/v3/photos")
            .toAwait(BaseRxHttp.wrapResponseParser<V3PhotoSummaryData>(typeOf<V3PhotoSummaryData>().javaType))
            .await()
    }

    /** v3/activity-photos — 活动相册列表，month 去空白后非空才传 */
    suspend fun getActivityMomentAlbums(
        month: String? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): V3ActivityPhotoListData {
        return RxHttp.postJson("/api/elder/v3/activity-photos")
            .apply {
                // month is trimmed before the empty test, so " 2 " sends "2" and "  " leaves month
                // out. page and page_size are always sent.
                month?.trim()?.takeIf { it.isNotEmpty() }?.let { add("month", it) }
                add("page", page)
                add("page_size", pageSize)
            }
            .toAwait(BaseRxHttp.wrapResponseParser<V3ActivityPhotoListData>(typeOf<V3ActivityPhotoListData>().javaType))
            .await()
    }

    /** v3/match-photos — 球队相册列表 */
    suspend fun getTeamMomentAlbums(
        page: Int = 1,
        pageSize: Int = 20,
    ): V3MatchPhotoListData {
        // Same paging defaults as the activity albums, page 1 and size 20, but with no month
        // filter.
        return RxHttp.postJson("/api/elder/v3/match-photos")
            .add("page", page)
            .add("page_size", pageSize)
            .toAwait(BaseRxHttp.wrapResponseParser<V3MatchPhotoListData>(typeOf<V3MatchPhotoListData>().javaType))
            .await()
    }

    /** v3/share/report — 上报精彩瞬间分享 */
    suspend fun reportMomentShare(
        type: String,
        month: String? = null,
        photoId: Int? = null,
    ): V3ShareReportData {
        return RxHttp.postJson("/api/elder/v3/share/report")
            .apply {
                // type is mandatory and always sent. month is trimmed, and photo_id is dropped
                // only when null, so photoId = 0 is still sent.
                add("type", type)
                month?.trim()?.takeIf { it.isNotEmpty() }?.let { add("month", it) }
                photoId?.let { add("photo_id", it) }
            }
            .toAwait(BaseRxHttp.wrapResponseParser<V3ShareReportData>(typeOf<V3ShareReportData>().javaType))
            .await()
    }

    /** v4/messages — 分页消息；unread=1 时只查未读 */
    suspend fun getV4Messages(
        page: Int = 1,
        pageSize: Int = 10,
        unreadOnly: Boolean = false,
    ): V3MessagePageData {
        // All three fields are always sent. unreadOnly maps to 1 or 0, so the default false sends
        // unread = 0 rather than leaving the field out.
        return RxHttp.postJson("/api/elder/v4/messages")
            .add("page", page)
            .add("page_size", pageSize)
            .add("unread", if (unreadOnly) 1 else 0)
            .toAwait(BaseRxHttp.wrapResponseParser<V3MessagePageData>(typeOf<V3MessagePageData>().javaType))
            .await()
    }

    /** v3/messages/read — 标记已读并返回详情 */
    suspend fun readV3Message(messageId: Long): V3MessageData {
        // The same request both marks the message read and returns its content. Calling it for
        // display also changes the read state.
        return RxHttp.postJson("/api/elder/v3/messages/read")
            .add("message_id", messageId)
            .toAwait(BaseRxHttp.wrapResponseParser<V3MessageData>(typeOf<V3MessageData>().javaType))
            .await()
    }

    /** v6/memories — 回忆空间分页数据 */
    suspend fun getV6Memories(
        page: Int = 1,
        pageSize: Int = 10,
    ): ElderV6MemoriesResponse {
        // Plain paging, with the default page size of 10 set here rather than by the server.
        return RxHttp.postJson("/api/elder/v6/memories")
            .add("page", page)
            .add("page_size", pageSize)
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV6MemoriesResponse>(typeOf<ElderV6MemoriesResponse>().javaType))
            .await()
    }

    /** v6/memories/check-update — 回忆空间更新检查 */
    suspend fun checkV6MemoriesUpdate(): ElderV6MemoriesCheckUpdateResponse {
        return RxHttp.postJson("/api/elder/v6/memories/check-update")
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV6MemoriesCheckUpdateResponse>(typeOf<ElderV6MemoriesCheckUpdateResponse>().javaType))
            .await()
    }

    /** v4/health/dashboard — 健康看板 */
    suspend fun getHealthDashboard(): HealthDashboardResponseData? {
        // javaType gives the same Java class with or without the ?, so the nullable marker only
        // changes the Kotlin return type that callers must handle.
        return RxHttp.postJson("/api/elder/v4/health/dashboard")
            .toAwait(BaseRxHttp.wrapResponseParser<HealthDashboardResponseData?>(typeOf<HealthDashboardResponseData?>().javaType))
            .await()
    }

    /** v6/health/stations — 健康小站列表 */
    suspend fun getHealthStations(): HealthStationsResponseData? {
        // Same nullable-result pattern as the dashboard: callers must allow for a null value.
        return RxHttp.postJson("/api/elder/v6/health/stations")
            .toAwait(BaseRxHttp.wrapResponseParser<HealthStationsResponseData?>(typeOf<HealthStationsResponseData?>().javaType))
            .await()
    }

    /** v6/health/broadcast — 健康语音播报 */
    suspend fun getHealthVoiceBroadcast(): HealthVoiceBroadcast? {
        return RxHttp.postJson("/api/elder/v6/health/broadcast")
            .toAwait(BaseRxHttp.wrapResponseParser<HealthVoiceBroadcast?>(typeOf<HealthVoiceBroadcast?>().javaType))
            .await()
    }

    /** v2/health/reports — 获取体检报告历史列表，按创建时间排序 */
    suspend fun getHealthReportAnalyses(
        page: Int = 1,
        pageSize: Int = 10,
        sortOrder: HealthReportSortOrder = HealthReportSortOrder.Descending,
    ): HealthReportAnalysisPageData {
        // sort_by is fixed to created_at and only the direction varies. The enum's value is sent,
        // with Descending as the default.
        return RxHttp.postJson("/api/elder/v2/health/reports")
            .add("page", page)
            .add("page_size", pageSize)
            .add("sort_by", "created_at")
            .add("sort_order", sortOrder.value)
            .toAwait(BaseRxHttp.wrapResponseParser<HealthReportAnalysisPageData>(typeOf<HealthReportAnalysisPageData>().javaType))
            .await()
    }

    /** v2/health/report/detail — 获取体检报告详情 */
    suspend fun getHealthReportAnalysisDetail(reportId: Long): HealthReportAnalysisData {
        return RxHttp.postJson("/api/elder/v2/health/report/detail")
            .add("report_id", reportId)
            .toAwait(BaseRxHttp.wrapResponseParser<HealthReportAnalysisData>(typeOf<HealthReportAnalysisData>().javaType))
            .await()
    }

    /** v2/health/report/upload/token — 获取体检报告图片阿里云 OSS 直传签名(1-10张) */
    suspend fun getHealthReportUploadPolicy(count: Int): AliyunOssUploader.Policy {
        // The count is checked before any network work. A count of 0 or 11 throws
        // IllegalArgumentException with the given message, and no request is made.
        require(count in 1..10) { "上传图片数量必须为1到10张" }
        // The reply is parsed straight into AliyunOssUploader.Policy, the type the OSS uploader
        // works with.
        return RxHttp.postJson("/api/elder/v2/health/report/upload/token")
            .add("count", count)
            .toAwait(BaseRxHttp.wrapResponseParser<AliyunOssUploader.Policy>(typeOf<AliyunOssUploader.Policy>().javaType))
            .await()
    }

    /**
     * v7/upload — 上传文件
     * type=image 时先压缩到缓存再上传，其他类型直接按 Uri 上传；上传结束后删除压缩临时文件。
     */
    suspend fun uploadFile(
        context: Context,
        uri: Uri,
        type: String = "image",
    ): ElderV7UploadResponse {
        // applicationContext is used for compression and for reading the Uri, so no Activity
        // reference is held across the suspension.
        val ctx = context.applicationContext
        // Compression runs before the try. If it throws, there is no temp file to clean up, and
        // the exception reaches the caller directly.
        val tempCompressedFile = if (type == "image") UploadImageCompressor.compressToCache(ctx, uri) else null
        return try {
            val response = RxHttp.postForm("/api/elder/v7/upload")
                .add("type", type)
                .apply {
                    // A null file means no compressed copy exists. In that case the original
                    // content is streamed from the Uri instead.
                    if (tempCompressedFile != null) {
                        addFile("file", tempCompressedFile)
                    } else {
                        // The Uri's display name becomes the multipart filename sent with the
                        // part.
                        addPart(ctx, "file", UriUtil.displayName(uri, ctx), uri)
                    }
                }
                .toAwait(BaseRxHttp.wrapResponseParser<ElderV7UploadResponse>(typeOf<ElderV7UploadResponse>().javaType))
                .await()
            // The size is read after a successful upload but before the finally block deletes the
            // file. It is the file length in bytes, or the text "未压缩" when nothing was compressed.
            val sizeInfo = tempCompressedFile?.length() ?: "未压缩"
            logI("压缩后大小=${sizeInfo}字节", "Upload")
            response
        } finally {
            // This runs after success, a thrown failure or cancellation, so the cache never keeps
            // the compressed copy. The delete result is ignored.
            tempCompressedFile?.delete()
        }
    }

    /** v7/family/generate — 生成家人头像 */
    suspend fun generateFamilyAvatar(roleId: Long): ElderV7FamilyGenerateResponse =
        requestFamilyAvatar("/api/elder/v7/family/generate", roleId)

    /** v7/family/generate/retry — 重试生成家人头像 */
    suspend fun retryFamilyAvatar(roleId: Long): ElderV7FamilyGenerateResponse =
        requestFamilyAvatar("/api/elder/v7/family/generate/retry", roleId)

    /**
     * Both generate and retry share this path and differ only in URL.
     */
    private suspend fun requestFamilyAvatar(url: String, roleId: Long): ElderV7FamilyGenerateResponse {
        return try {
            // Only ParseException is caught. A code of "42202" yields a default-constructed
            // response, and any other code, or any other exception type, is rethrown unchanged.
            RxHttp.postJson(url)
                .add("role_id", roleId)
                .toAwait(BaseRxHttp.wrapResponseParser<ElderV7FamilyGenerateResponse>(typeOf<ElderV7FamilyGenerateResponse>().javaType))
                .await()
        } catch (e: ParseException) {
            // 42202 视为正常返回，给出空结果
            if (e.errorCode == CODE_NORMAL_RETURN) ElderV7FamilyGenerateResponse() else throw e
        }
    }

    /** v7/family/generate/status — 查询家人头像生成状态 */
    suspend fun getFamilyGenerateStatus(roleId: Long): ElderV7FamilyGenerateStatusResponse {
        // role_id links this status check to the id passed to generate or retry.
        return RxHttp.postJson("/api/elder/v7/family/generate/status")
            .add("role_id", roleId)
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV7FamilyGenerateStatusResponse>(typeOf<ElderV7FamilyGenerateStatusResponse>().javaType))
            .await()
    }

    /** v7/family/voice — 上传家人音色；multipart 字段 file=<音频> */
    suspend fun uploadFamilyVoice(file: File, roleId: Long? = null): ElderV7FamilyVoiceResponse =
        RxHttp.postForm("/api/elder/v7/family/voice")
            .apply { roleId?.let { add("role_id", it) } }
            .addFile("file", file)
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV7FamilyVoiceResponse>(typeOf<ElderV7FamilyVoiceResponse>().javaType))
            .await()

    /** v7/guide/status — 获取当前引导状态 */
    suspend fun getGuideStatus(): ElderV7GuideStatusResponse {
        return RxHttp.postJson("/api/elder/v7/guide/status")
            .toAwait(BaseRxHttp.wrapResponseParser<ElderV7GuideStatusResponse>(typeOf<ElderV7GuideStatusResponse>().javaType))
            .await()
    }

    /** v7/guide/exit — 退出家人引导 */
    suspend fun exitFamilyGuide(roleId: Long) {
        // Sends role_id and discards the reply. Success is shown only by await() not throwing.
        RxHttp.postJson("/api/elder/v7/guide/exit")
            .add("role_id", roleId)
            .toAwait(BaseRxHttp.wrapResponseParser<Any>(typeOf<Any>().javaType))
            .await()
    }

    /** v2/health/report/create — 提交体检报告图片生成分析任务(1-10张) */
    suspend fun createHealthReport(images: List<String>): HealthReportCreateData {
        // Checked before the request. An empty list or 11 URLs throws IllegalArgumentException.
        require(images.size in 1..10) { "体检报告图片必须为1到10张" }
        // The list is added as one value, so images is sent as a JSON array of strings.
        return RxHttp.postJson("/api/elder/v2/health/report/create")
            .add("images", images)
            .toAwait(BaseRxHttp.wrapResponseParser<HealthReportCreateData>(typeOf<HealthReportCreateData>().javaType))
            .await()
    }

    /** v2/health/report/status — 按 report_id 查询生成状态 */
    suspend fun getHealthReportStatus(reportId: Long): HealthReportStatusData {
        // Uses the report_id returned in HealthReportCreateData to read back the generation state.
        return RxHttp.postJson("/api/elder/v2/health/report/status")
            .add("report_id", reportId)
            .toAwait(BaseRxHttp.wrapResponseParser<HealthReportStatusData>(typeOf<HealthReportStatusData>().javaType))
            .await()
    }

    /** 健康设备接口公用请求入口（查询/占用） */
    private suspend inline fun <reified T> healthDeviceRequest(
        url: String,
        parameter: String,
        value: String,
        occupying: Boolean = false,
    ): T = deviceRequest {
        // The helper is inline with a reified T, so typeOf<T>() sees the concrete type at each
        // call site. occupy = 1 is added only when occupying is true and is otherwise left out
        // rather than sent as 0.
        RxHttp.postJson(url)
            .add(parameter, value)
            .apply { if (occupying) add("occupy", 1) }
            .toAwait(BaseRxHttp.wrapResponseParser<T>(typeOf<T>().javaType))
            .await()
    }

    /**
     * T is inferred from the declared return type HealthDeviceStatusResponse. No occupy field is
     * sent.
     */
    internal suspend fun getHealthDeviceStatus(qrCode: String): HealthDeviceStatusResponse =
        healthDeviceRequest("/api/elder/v4/health/device/status", "qr_code", qrCode)

    /**
     * This differs from the status call in both endpoint, /scan, and the added occupy = 1 field.
     * The qr_code value is passed through unchanged.
     */
    internal suspend fun occupyHealthDevice(qrCode: String): HealthDeviceScanResponse =
        healthDeviceRequest("/api/elder/v4/health/device/scan", "qr_code", qrCode, occupying = true)

}

/*
 * Runs a device API call and rethrows any exception that carries an RxHttp status or API code as
 * HealthDeviceRequestFailure with a user-facing message; all other exceptions propagate unchanged.
 */
/**
 * Yields the user id only while a non-blank token is stored, otherwise null.
 */
internal fun currentDeviceRequestOwner(): String? = AppConfig.userId.takeIf { AppConfig.token.isNotBlank() }

internal suspend fun <T> deviceRequest(block: suspend () -> T): T {
    return try {
        block()
    } catch (e: java.util.concurrent.CancellationException) {
        throw e
    } catch (e: Exception) {
        val code = AuthErrorMapper.errorCode(e)
        throw if (code != null) {
            HealthDeviceRequestFailure(
                code,
                AuthErrorMapper.normalizeApiMessage(code, e.message)
            )
        } else {
            e
        }
    }
}
