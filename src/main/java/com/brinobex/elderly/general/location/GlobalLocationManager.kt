/*
 * Keeps one process-wide location snapshot, refreshed on an IO coroutine scope and shown only
 * while privacy consent and location permission are both held. `start` stores the application
 * context and loops `refresh` every two minutes. `refreshNow` and `getOrRefresh` trigger one-off
 * refreshes. `refresh` runs under a mutex and gets a fix with a 15 s timeout, falling back to the
 * system's cached position. It then reverse-geocodes the fix, fills blank address fields from the
 * previous snapshot, and stores the result only if it validates. No refresh can produce data until
 * `start` or `refreshNow` has supplied a context.
 */
package com.brinobex.elderly.general.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.brinobex.elderly.general.app.PrivacyConsentManager
import java.util.Locale
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object GlobalLocationManager {

    private const val CURRENT_LOCATION_TIMEOUT_MILLIS = 15_000L
    private const val TAG = "全局定位"
    private const val UNKNOWN_CITY = "未知城市"

    /**
     * Written by `start` and `refreshNow`, read by every refresh path; while it is null, `refresh`
     * clears `latest` and returns null.
     */
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var latest: GlobalLocationData? = null

    // ✅ 进程级 scope，脱离任何页面生命周期
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only by `start` and checked there so a second call does not launch a second polling
     * loop.
     */
    private var refreshJob: Job? = null

    // 避免并发刷新
    private val refreshMutex = Mutex()

    /**
     * 120000 ms. The wait starts after each refresh finishes, so the real period is this plus the
     * refresh time, which can include up to 15 s of waiting for a fix.
     */
    private val REFRESH_INTERVAL_MILLIS: Long = 2 * 60 * 1000L

    // ====== 公开 API ======

    /** 启动定位轮询：立即刷新一次，之后按固定间隔刷新 */
    internal fun start(context: Context) {
        // The context is stored even when the loop is already running, so later refreshes use the
        // newest one.
        appContext = context.applicationContext
        if (refreshJob?.isActive == true) {
            logI("全局定位轮询已在运行，跳过重复启动", TAG)
            return
        }
        logI("全局定位轮询启动，立即执行首次刷新，之后每 2 分钟刷新", TAG)
        // Refresh comes before delay, so the first fix is attempted at once; cancelling the job
        // ends the loop at the next suspension point.
        refreshJob = scope.launch {
            // 立即执行首次刷新
            while (isActive) {
                refresh()
                delay(REFRESH_INTERVAL_MILLIS)
            }
        }
    }

    /**
     * Fire-and-forget; it shares `refreshMutex`, so it waits behind any refresh already in
     * progress instead of overlapping it.
     */
    fun refreshNow(context: Context? = null) {
        context?.applicationContext?.let { appContext = it }
        scope.launch { refresh() }
    }

    /**
     * Reading also clears the cache when consent or permission is gone, so data fetched before a
     * revocation is not handed out afterwards.
     */
    fun snapshot(): GlobalLocationData? {
        val context = appContext
        if (context == null ||
            !PrivacyConsentManager.hasConsent(context) ||
            !hasLocationPermission(context)
        ) {
            latest = null
            return null
        }
        return latest
    }

    /**
     * A cached value is returned at once; otherwise this suspends for a full refresh (location
     * wait plus geocoding) and rereads through `snapshot` so the consent and permission checks
     * apply again.
     */
    suspend fun getOrRefresh(): GlobalLocationData? = snapshot() ?: run {
        val context = appContext ?: return null
        if (!PrivacyConsentManager.hasConsent(context) || !hasLocationPermission(context)) return null
        refresh()
        snapshot()
    }

    // ====== 内部定位逻辑 ======

    private suspend fun refresh() = refreshMutex.withLock {
        val context = appContext ?: run {
            logI("定位刷新跳过：appContext 尚未初始化", TAG)
            latest = null
            return@withLock null
        }
        if (!PrivacyConsentManager.hasConsent(context) || !hasLocationPermission(context)) {
            latest = null
            return@withLock null
        }

        // With no fix at all, the previous snapshot is kept unchanged, passing again through
        // `snapshot`'s consent check.
        val location = getCurrentLocation(context) ?: run {
            logI("定位刷新跳过：未获取到位置（检查定位权限/定位开关），沿用上次快照", TAG)
            return@withLock snapshot()
        }

        val detail = withContext(Dispatchers.IO) { getLocationDetail(context, location) } ?: run {
            logI("逆地理编码未返回地址，仅使用经纬度：lat=${location.latitude}, lng=${location.longitude}", TAG)
            null
        }

        // The city falls back from the trimmed geocoded city to the previous city to
        // `UNKNOWN_CITY`, so it is never blank here.
        val city = detail?.city
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: latest?.city?.takeIf { it.isNotBlank() } ?: UNKNOWN_CITY

        // Each address field falls back to the previous snapshot on its own, so a failed geocode
        // does not erase known fields, though a result may mix parts of two fixes.
        val newData = GlobalLocationData(
            city = city,
            latitude = location.latitude,
            longitude = location.longitude,
            province = detail?.province?.takeIfValid() ?: latest?.province,
            district = detail?.district?.takeIfValid() ?: latest?.district,
            street = detail?.street?.takeIfValid() ?: latest?.street,
            addressLine = detail?.addressLine?.takeIfValid() ?: latest?.addressLine
        )

        if (isValid(newData)) {
            // Consent and permission are checked again because either may have been revoked during
            // the location wait and geocoding.
            if (!PrivacyConsentManager.hasConsent(context) || !hasLocationPermission(context)) {
                latest = null
                return@withLock null
            }
            latest = newData
            logI(
                "address=${newData.addressLine}, lat=${newData.latitude}, lng=${newData.longitude}",
                TAG
            )
            newData
        } else {
            logE(
                "忽略无效定位：city=${newData.city}, lat=${newData.latitude}, lng=${newData.longitude}",
                TAG
            )
            // An out-of-range fix leaves `latest` as it was.
            latest
        }
    }

    private suspend fun getCurrentLocation(context: Context): Location? =
        withContext(Dispatchers.IO) {
            if (!hasLocationPermission(context)) {
                logI("定位刷新跳过：未授予定位权限", TAG)
                return@withContext null
            }

            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            if (locationManager == null) {
                logE("定位刷新跳过：系统 LocationManager 不可用", TAG)
                return@withContext null
            }
            // The network provider is preferred over GPS; if `isProviderEnabled` throws, that
            // provider counts as disabled. With neither enabled, only the cached position is
            // tried.
            val provider = listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
                .firstOrNull { runCatching { locationManager.isProviderEnabled(it) }.getOrDefault(false) }
                ?: run {
                    logI("主动刷新定位失败：系统定位服务未开启", TAG)
                    return@withContext getLastKnownLocation(locationManager)
                }

            // On timeout the suspended block is cancelled, which fires `invokeOnCancellation` and
            // cancels the system request through the `CancellationSignal`.
            val currentLocation = withTimeoutOrNull(CURRENT_LOCATION_TIMEOUT_MILLIS) {
                suspendCancellableCoroutine<Location?> { continuation ->
                    val cancellationSignal = CancellationSignal()
                    continuation.invokeOnCancellation { cancellationSignal.cancel() }
                    try {
                        // The callback arrives on the main executor; the `isActive` guard stops a
                        // late result from resuming a coroutine that has already timed out or been
                        // resumed.
                        LocationManagerCompat.getCurrentLocation(
                            locationManager,
                            provider,
                            cancellationSignal,
                            ContextCompat.getMainExecutor(context)
                        ) { location ->
                            if (continuation.isActive) continuation.resume(location)
                        }
                    } catch (e: Throwable) {
                        // A synchronous failure resolves to null, so the cached-position fallback
                        // below still runs.
                        logE("主动刷新定位失败：${e.message}", TAG)
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
            }

            if (currentLocation == null) {
                logI("主动定位超时（${CURRENT_LOCATION_TIMEOUT_MILLIS}ms）或返回空，回退系统缓存位置", TAG)
            }

            // 无实时结果时回退到系统缓存位置（可能是较早的有效坐标）
            currentLocation ?: getLastKnownLocation(locationManager)
        }

    /**
     * Blocking Geocoder lookup of one result in `Locale.CHINA`; no result or any exception yields
     * null.
     */
    private fun getLocationDetail(context: Context, location: Location): LocationDetail? {
        return runCatching {
            val address = Geocoder(context, Locale.CHINA)
                .getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull() ?: return null

            val addressLine = address.getAddressLine(0)?.takeIfValid()
            // Takes the first non-blank of locality, subAdminArea and adminArea.
            val city = listOf(address.locality, address.subAdminArea, address.adminArea)
                .firstOrNull { !it.isNullOrBlank() }?.takeIfValid()

            // 去掉国家/省/城市前缀，剩余部分通常以区县或街道开头
            val remainder = addressLine?.let { line ->
                var s = line
                // Example: line "中国A省B市C区D街道" with adminArea "A省" and city "B市" leaves "C区D街道".
                // `replace` removes every occurrence, not only the prefix.
                s = s.replace("中国", "")
                address.adminArea?.let { s = s.replace(it, "") }
                city?.let { s = s.replace(it, "") }
                s.trim().trimStart('，', ',', ' ')
            }

            // Without subLocality, a regex match counts only if it starts the remainder: "C区D街道"
            // gives "C区".
            val district = address.subLocality?.takeIfValid()
                ?: remainder?.let { r ->
                    DISTRICT_REGEX.find(r)?.takeIf { it.range.first == 0 }?.value
                }

            // Without thoroughfare, the street is the remainder after the district, kept only if
            // at least two characters long: "C区D街道" gives "D街道".
            val street = address.thoroughfare?.takeIfValid() ?: remainder?.let { r ->
                val tail = if (!district.isNullOrBlank() && r.startsWith(district)) r.removePrefix(district) else r
                tail.trim().trimStart('，', ',', ' ').takeIf { it.length >= 2 }
            }

            LocationDetail(
                province = address.adminArea?.takeIfValid(),
                city = city,
                district = district,
                street = street,
                addressLine = addressLine
            ).also { detail ->
                logI(
                    "district=${detail.district}, street=${detail.street}, line=$addressLine",
                    TAG
                )
            }
        }.getOrElse {
            logE("获取定位详细地址失败：${it.message}", TAG)
            null
        }
    }

    /**
     * The lazy quantifier takes the shortest run of 1 to 8 CJK characters that ends in 区, 县, 旗 or
     * 市.
     */
    private val DISTRICT_REGEX = Regex("[\\u4e00-\\u9fa5]{1,8}?(?:区|县|旗|市)")

    /**
     * Tries the network provider's cache first, then GPS; any exception is logged and gives null.
     */
    private fun getLastKnownLocation(locationManager: LocationManager): Location? {
        return runCatching {
            locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                ?: locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        }.getOrElse {
            logE("读取缓存定位失败：${it.message}", TAG)
            null
        }
    }

    /**
     * Either fine or coarse permission is enough.
     */
    private fun hasLocationPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * A non-finite or out-of-range latitude or longitude rejects the data.
     */
    private fun isValid(data: GlobalLocationData): Boolean =
        data.city.isNotBlank() &&
            data.latitude.isFinite() && data.latitude in -90.0..90.0 &&
            data.longitude.isFinite() && data.longitude in -180.0..180.0

    private data class LocationDetail(
        val province: String?,
        val city: String?,
        val district: String?,
        val street: String?,
        val addressLine: String?
    )

    /**
     * Trims the text and gives null for blank values or the literal text "null" in any letter
     * case, which may come back from address fields.
     */
    private fun String?.takeIfValid(): String? {
        val value = this?.trim()
        return value.takeIf { !it.isNullOrBlank() && !it.equals("null", ignoreCase = true) }
    }
}
