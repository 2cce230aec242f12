// The toolbox shop's paths of the stand-in backend: products and their types, opened services,
// order preview (which creates an unpaid order), pay (WeChat pay parameters; the order stays
// unpaid), detail, cancel, the order list with its filters, refund preview, refund and refund
// detail. Data comes from seed.json under "toolbox"; each user starts with the seed's orders and
// every order and refund changes what the lists return. Only test code marks an order paid
// (markPaid), standing for WeChat's payment notice to the server.
package com.brinobex.elderly.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.math.BigDecimal
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import mockwebserver3.MockResponse

/**
 * serve drops the "/api/elder/" prefix and gives null for a path without "/shop/" or one it
 * doesn't know, and a user's first shop call fills that user's order map from seedOrders. One
 * counter shared by all users numbers orders from 5001 ("SO5001"), seeded orders included.
 * newOrder prices an order as online_discount_price, else price, times num in BigDecimal ("9.90"
 * for 2 gives "19.80"). It also keeps a copy of the product without its service, refund and
 * entitlement fields, the same stripping productFor uses before setting status 1 for a product the
 * user has a paid order of. cancel turns a PENDING order CANCELLED, markPaid sets PAID whatever
 * the status, and refund, allowed only for a PAID order of a refundable product with a reason from
 * 1 to 4, sets REFUNDING and attaches the record that refund detail reads. The constructor
 * registers the area under its backend so that of() can find it; of() throws for a backend without
 * one, as markPaid does for an unknown order id.
 */
class ToolboxArea(private val backend: StandInBackend) {
    private val seed: JsonObject = backend.seed["toolbox"].asJsonObject
    private val products: List<JsonObject> = seed["products"].asJsonArray.map { it.asJsonObject }
    private val nextOrderId = AtomicLong(5000)
    /** Each user's orders by id, created from the seed on the user's first shop call. */
    private val orders = ConcurrentHashMap<Long, MutableMap<Long, JsonObject>>()

    init {
        instances[backend] = this
    }

    fun serve(call: StandInBackend.Call): MockResponse? {
        val path = call.path.removePrefix("/api/elder/")
        if (!path.contains("/shop/")) return null
        val mine = orders.getOrPut(call.user.id) { seedOrders() }
        val body = call.body
        return when (path) {
            "v7/shop/products" -> backend.ok(JsonObject().apply {
                val type = body["type"]?.asInt
                val items = products.filter { type == null || it["type"].asInt == type }.map { productFor(it, mine) }
                addProperty("total", items.size)
                addProperty("page", 1)
                addProperty("page_size", items.size)
                add("types", seed["types"])
                add("items", JsonArray().apply { items.forEach(::add) })
            })
            "v3/shop/product" -> product(body)?.let { backend.ok(productFor(it, mine)) }
                ?: backend.envelope(404, "商品不存在", null)
            "v3/shop/value-added/list" -> backend.ok(JsonArray().apply {
                seed["opened_services"].asJsonArray.forEach(::add)
                mine.values.filter { it["status"].asInt == PAID }.mapNotNull { order ->
                    product(order["product_id"].asLong)?.takeIf { it.has("service") }?.get("service")
                }.distinct().forEach(::add)
            })
            "v3/shop/order/preview" -> {
                val product = product(body) ?: return backend.envelope(404, "商品不存在", null)
                val num = body["num"]?.asInt ?: 1
                if (num <= 0) return backend.envelope(400, "数量无效", null)
                val order = newOrder(product, num, PENDING)
                mine[order["order_id"].asLong] = order
                backend.ok(order)
            }
            "v3/shop/order/pay" -> {
                val order = order(mine, body) ?: return backend.envelope(404, "订单不存在", null)
                if (order["status"].asInt != PENDING) return backend.envelope(400, "订单当前不可支付", null)
                backend.ok(seed["pay"].asJsonObject.deepCopy().apply {
                    addProperty("prepayid", "wx_prepay_${order["order_id"].asLong}")
                    addProperty("noncestr", order["order_number"].asString)
                    addProperty("timestamp", System.currentTimeMillis() / 1000)
                    addProperty("sign", "stand-in-${order["order_id"].asLong}")
                })
            }
            "v3/shop/order/detail" -> order(mine, body)?.let { backend.ok(it) }
                ?: backend.envelope(404, "订单不存在", null)
            "v3/shop/order/cancel" -> {
                val order = order(mine, body) ?: return backend.envelope(404, "订单不存在", null)
                if (order["status"].asInt != PENDING) return backend.envelope(400, "订单当前不可取消", null)
                order.addProperty("status", CANCELLED)
                backend.ok(JsonObject().apply {
                    add("order_id", order["order_id"])
                    addProperty("status", CANCELLED)
                })
            }
            "v7/shop/orders" -> {
                val statuses = when (body["filter"]?.asString) {
                    null -> null
                    "done" -> setOf(PAID)
                    "refunded" -> setOf(REFUNDING, REFUNDED, REFUND_FAILED)
                    else -> return backend.envelope(400, "filter 无效", null)
                }
                val items = mine.values.filter { statuses == null || it["status"].asInt in statuses }
                    .sortedByDescending { it["order_id"].asLong }
                backend.ok(JsonObject().apply {
                    addProperty("total", items.size)
                    addProperty("page", body["page"]?.asInt ?: 1)
                    addProperty("page_size", body["page_size"]?.asInt ?: 50)
                    add("items", JsonArray().apply { items.forEach(::add) })
                })
            }
            "v6/shop/order/refund/preview" -> {
                val order = order(mine, body) ?: return backend.envelope(404, "订单不存在", null)
                backend.ok(refundPreview(order))
            }
            "v6/shop/order/refund" -> {
                val order = order(mine, body) ?: return backend.envelope(404, "订单不存在", null)
                val preview = refundPreview(order)
                if (!preview["can_refund"].asBoolean) return backend.envelope(400, preview["reason"].asString, null)
                val reason = body["reason"]?.asInt
                if (reason == null || reason !in 1..4) return backend.envelope(400, "请选择退款原因", null)
                val remark = body["remark"]?.asString.orEmpty()
                if (remark.length > 200) return backend.envelope(400, "补充说明不能超过200字", null)
                order.addProperty("status", REFUNDING)
                order.add("refund", JsonObject().apply {
                    addProperty("refund_number", "R" + order["order_number"].asString)
                    addProperty("status", REFUNDING)
                    addProperty("status_text", "退款审核中")
                    addProperty("reason", reason)
                    addProperty("reason_text", seed["refund_reasons"].asJsonArray[reason - 1].asString)
                    addProperty("remark", remark)
                    add("refund_amount", order["pay_money"])
                    addProperty("refund_type", "原路返回")
                    addProperty("apply_time", now())
                })
                backend.ok(JsonObject().apply {
                    add("order_id", order["order_id"])
                    addProperty("status", REFUNDING)
                })
            }
            "v7/shop/order/refund/detail" -> {
                val order = order(mine, body) ?: return backend.envelope(404, "订单不存在", null)
                val refund = order["refund"] ?: return backend.envelope(404, "该订单没有退款记录", null)
                backend.ok(JsonObject().apply {
                    add("order_id", order["order_id"])
                    add("order_number", order["order_number"])
                    add("order_status", order["status"])
                    add("product_name", order["product_name"])
                    add("pay_money", order["pay_money"])
                    add("refund", refund)
                    add("notice", seed["refund_notice"])
                })
            }
            else -> null
        }
    }

    /** Test code only: the order is paid, as WeChat's payment notice would tell the server. */
    fun markPaid(orderId: Long) {
        orders.values.firstNotNullOf { it[orderId] }.addProperty("status", PAID)
    }

    /** A user's orders, newest first, as the order list returns them. */
    fun ordersOf(userId: Long): List<JsonObject> =
        orders[userId].orEmpty().values.sortedByDescending { it["order_id"].asLong }

    private fun seedOrders(): MutableMap<Long, JsonObject> = ConcurrentHashMap<Long, JsonObject>().also { map ->
        seed["orders_for_new_user"].asJsonArray.map { it.asJsonObject }.forEach { seedOrder ->
            val order = newOrder(product(seedOrder["product_id"].asLong)!!, 1, seedOrder["status"].asInt)
            map[order["order_id"].asLong] = order
        }
    }

    private fun newOrder(product: JsonObject, num: Int, status: Int): JsonObject {
        val id = nextOrderId.incrementAndGet()
        val price = (product["online_discount_price"] ?: product["price"]).asString
        return JsonObject().apply {
            addProperty("order_id", id)
            addProperty("order_number", "SO$id")
            add("product_id", product["id"])
            add("product_name", product["name"])
            add("img", product["img"])
            addProperty("num", num)
            addProperty("pay_money", BigDecimal(price).multiply(BigDecimal(num)).toPlainString())
            addProperty("status", status)
            addProperty("created_at", now())
            add("product", publicProduct(product))
            product["service"]?.asJsonObject?.let { service ->
                add("value_added", JsonObject().apply {
                    listOf("jump_type", "h5_url", "mini_program_id", "path", "mini_program_type")
                        .forEach { key -> service[key]?.let { add(key, it) } }
                })
            }
            product["entitlement_text"]?.let { add("entitlement_text", it) }
        }
    }

    private fun refundPreview(order: JsonObject): JsonObject {
        val product = product(order["product_id"].asLong)
        val blockReason = when {
            order["status"].asInt != PAID -> "订单当前状态不可退款"
            product?.get("refundable")?.asBoolean != true -> product?.get("refund_block_reason")?.asString
                ?: "当前订单暂不支持在线退款"
            else -> null
        }
        return JsonObject().apply {
            add("order_id", order["order_id"])
            add("order_number", order["order_number"])
            add("status", order["status"])
            addProperty("can_refund", blockReason == null)
            blockReason?.let { addProperty("reason", it) }
            add("refund_amount", order["pay_money"])
            add("pay_money", order["pay_money"])
            add("product_name", order["product_name"])
        }
    }

    /** The product as the app sees it: status 1 ("已开通") once the user holds a paid order of it. */
    private fun productFor(product: JsonObject, mine: Map<Long, JsonObject>): JsonObject =
        publicProduct(product).apply {
            val opened = mine.values.any { it["product_id"].asLong == product["id"].asLong && it["status"].asInt == PAID }
            addProperty("status", if (opened) 1 else 0)
            addProperty("status_text", if (opened) "已开通" else "")
        }

    private fun publicProduct(product: JsonObject): JsonObject = product.deepCopy().apply {
        listOf("service", "refundable", "refund_block_reason", "entitlement_text").forEach { remove(it) }
    }

    private fun product(body: JsonObject): JsonObject? = body["product_id"]?.asLong?.let(::product)

    private fun product(id: Long): JsonObject? = products.firstOrNull { it["id"].asLong == id }

    private fun order(mine: Map<Long, JsonObject>, body: JsonObject): JsonObject? =
        body["order_id"]?.asLong?.let { mine[it] }

    private fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    companion object {
        const val PENDING = 0
        const val PAID = 1
        const val CANCELLED = 3
        const val REFUNDING = 4
        const val REFUNDED = 5
        const val REFUND_FAILED = 6

        private val instances = ConcurrentHashMap<StandInBackend, ToolboxArea>()

        /** The toolbox area serving [backend]. */
        fun of(backend: StandInBackend): ToolboxArea = instances.getValue(backend)
    }
}
