/*
 * Builds navigation route strings for the web view screen. A route carries either a URL or the id
 * of content held in WebViewContentStore. Every argument value is URL-encoded so it survives as a
 * query parameter.
 */
package com.brinobex.elderly.general.nav

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object WebViewRoute {
	const val TITLE_ARG = "title"
	const val URL_ARG = "url"
	const val ROUTE = "webview?title={title}&url={url}"
	const val CONTENT_ID_ARG = "contentId"
	const val CONTENT_ROUTE = "webview_content?title={title}&contentId={contentId}"

	/**
	 * 生成 WebView 页面路由
	 * @param title 页面标题
	 * @param url 网页地址
	 * @return 完整的路由字符串，如 "webview?title=xxx&url=yyy"
	 */
	fun create(title: String, url: String): String {
		val encodedTitle = title.encodeRouteValue()
		val encodedUrl = url.encodeRouteValue()
		return "webview?${TITLE_ARG}=$encodedTitle&${URL_ARG}=$encodedUrl"
	}

	fun createContent(title: String, content: String): String {
		// The content is stored first, and the route holds only its generated id.
		val contentId = WebViewContentStore.put(content)
		val encodedTitle = title.encodeRouteValue()
		val encodedContentId = contentId.encodeRouteValue()
		return "webview_content?${TITLE_ARG}=$encodedTitle&${CONTENT_ID_ARG}=$encodedContentId"
	}

	/**
	 * URLEncoder uses form encoding, which turns spaces into "+". Those are rewritten as "%20".
	 * For example, "a b&c" becomes "a%20b%26c". A literal "+" in the input is already encoded as
	 * "%2B", so the rewrite does not touch it.
	 */
	private fun String.encodeRouteValue(): String {
		return URLEncoder.encode(this, StandardCharsets.UTF_8.name())
			.replace("+", "%20")
	}
}
