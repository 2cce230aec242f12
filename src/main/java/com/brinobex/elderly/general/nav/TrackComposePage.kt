/*
 * Reports analytics page views and one-shot events for the current back stack entry, but only
 * after analytics initialization has finished. The page name comes from the route pattern. A page
 * start is recorded on resume and a page end on pause or dispose. Other screens can pass event
 * data by setting keys in the entry's savedStateHandle. Each such value is reported on resume and
 * then cleared, so it is sent only once.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import com.umeng.analytics.MobclickAgent
import com.brinobex.elderly.general.app.UmengEvents
import com.brinobex.elderly.general.app.UmengInitializer

const val AiFamilyLoginFlow = "umeng_ai_family_login_flow"
const val PushArrivalTarget = "umeng_push_arrival_target"
const val HomeEnterSource = "umeng_home_enter_source"

@Composable
fun TrackComposePage(entry: NavBackStackEntry?) {
	val initialized by UmengInitializer.initialized.collectAsStateWithLifecycle()
	// Nothing is tracked until initialized becomes true. Recomposition then sets up the effects.
	if (!initialized || entry == null) return
	val destination = entry.destination.route ?: return
	val pageName = umengPageName(destination)
	// An empty default means a missing key is treated as having no event to report.
	val pushArrivalTarget by entry.savedStateHandle
		.getStateFlow(PushArrivalTarget, "")
		.collectAsStateWithLifecycle()
	val homeEnterSource by entry.savedStateHandle
		.getStateFlow(HomeEnterSource, "")
		.collectAsStateWithLifecycle()

	if (destination == "home" && homeEnterSource.isNotEmpty()) {
		LifecycleResumeEffect(entry.id, homeEnterSource) {
			UmengEvents.report(UmengEvents.Event.HomeEnter, "source" to homeEnterSource)
			// Clearing the key makes the state empty, so this effect leaves composition and the
			// event is not repeated on a later resume.
			entry.savedStateHandle[HomeEnterSource] = ""
			onPauseOrDispose {}
		}
	}
	if (pushArrivalTarget.isNotEmpty()) {
		LifecycleResumeEffect(entry.id, pushArrivalTarget) {
			UmengEvents.report(UmengEvents.Event.PushTargetArrive, "target" to pushArrivalTarget)
			entry.savedStateHandle[PushArrivalTarget] = ""
			onPauseOrDispose {}
		}
	}
	// Keying on entry id and pageName ends the old page and starts a new one whenever the entry
	// changes.
	LifecycleResumeEffect(entry.id, pageName) {
		MobclickAgent.onPageStart(pageName)
		// AI family pages report their entry event only once per back stack entry
		when (destination) {
			"ai_family_guide" -> UmengEvents.Event.AiFamilyGuideEnter
			"ai_family_creation" -> UmengEvents.Event.AiFamilyCreateStart
			"ai_family_avatar/{videoUrl}" -> UmengEvents.Event.AiFamilyAvatarReady
			else -> null
		}?.takeIf { entry.savedStateHandle.get<Any>("umeng_ai_family_page_reported") != true }?.let { event ->
			entry.savedStateHandle["umeng_ai_family_page_reported"] = true
			// The source is "login_guide" only when the key holds exactly true; null or any other
			// value gives "in_app".
			val source = if (entry.savedStateHandle.get<Any>(AiFamilyLoginFlow) == true) {
				"login_guide"
			} else {
				"in_app"
			}
			UmengEvents.report(event, "source" to source)
		}
		onPauseOrDispose {
			MobclickAgent.onPageEnd(pageName)
		}
	}
}

/**
 * For example, "webview?title={title}&url={url}" gives "webview", "ai_family_avatar/{videoUrl}"
 * gives "ai_family_avatar", and "a/b" gives "a_b".
 */
fun umengPageName(routePattern: String): String {
	return routePattern
		.substringBefore('?')
		.substringBefore("/{")
		.replace('/', '_')
}
