/*
 * Stand-in for the push and membership servers, which can't be reached from here: a small HTTP
 * server (the JDK's HttpServer) on 127.0.0.1 and a free port. Tests and the example host start it
 * and point the modules' configs at `url` (and `url` + "prelive/" for the pre-live server).
 *
 * Membership: the products of each page come from products.json beside this file. Purchases that
 * it verifies are recorded with their owner (the X-Pid header, "" when signed out) and device
 * (X-Device-Id); each product's ownership and purchase status is worked out from those records
 * (a product marked scheduled_for_sale in the file is not sold yet).
 */
package standin.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class StandInServer private constructor(private val http: HttpServer) {
    val url: String = "http://127.0.0.1:${http.address.port}/"

    /** The push registrations received, oldest first. */
    val pushRegistrations = mutableListOf<JsonObject>()

    private class Purchase(val token: String, var owner: String, val device: String, val sku: String, val body: JsonObject)

    private val purchases = mutableListOf<Purchase>()
    private val pages: JsonObject = javaClass.getResourceAsStream("products.json")!!.reader().use {
        JsonParser.parseReader(it).asJsonObject
    }
    private val products: List<JsonObject> = pages.entrySet().flatMap { page ->
        page.value.asJsonObject["products"].asJsonArray.map { it.asJsonObject }
    }

    init {
        http.createContext("/") { exchange ->
            try {
                val path = exchange.requestURI.path.removePrefix("/prelive")
                val body = if (exchange.requestMethod == "POST") {
                    JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
                } else {
                    JsonObject()
                }
                val owner = exchange.requestHeaders.getFirst("X-Pid").orEmpty()
                val device = exchange.requestHeaders.getFirst("X-Device-Id").orEmpty()
                val answer = synchronized(this) { route(path, body, owner, device) }
                if (answer == null) exchange.reply(404, JsonObject()) else exchange.reply(200, answer)
            } catch (e: Exception) {
                exchange.reply(500, JsonObject().apply { addProperty("error", e.toString()) })
            }
        }
        http.start()
    }

    private fun route(path: String, body: JsonObject, owner: String, device: String): JsonElement? = when (path) {
        "/push/register" -> {
            pushRegistrations += body
            JsonObject().apply { addProperty("result", "ok") }
        }
        "/membership/interactive/page" -> page("interactive", owner, device)
        "/membership/pinkfongtv/page" -> page("pinkfongtv", owner, device)
        "/membership/purchase/verify" -> {
            record(body, owner, device)
            ownedItems(owner)
        }
        "/membership/sync" -> {
            body["purchases"].asJsonArray.forEach { record(it.asJsonObject, owner, device) }
            ownedItems(owner)
        }
        "/membership/owned-items/delete" -> {
            val sku = body["inapp_product"]?.takeUnless { it.isJsonNull }?.asString
            purchases.removeAll { it.owner == owner && (sku == null || it.sku == sku) }
            ownedItems(owner)
        }
        else -> null
    }

    /**
     * Records a store purchase of a known product for owner; a purchase that a signed-out owner
     * made on this device goes to the owner who signs in and syncs it.
     */
    private fun record(body: JsonObject, owner: String, device: String) {
        val token = body["purchase_token"].asString
        val sku = body["inapp_product"].asString
        require(products.any { it.sku == sku }) { "unknown product $sku" }
        val known = purchases.firstOrNull { it.token == token }
        when {
            known == null -> purchases += Purchase(token, owner, device, sku, body)
            known.owner == "" && owner != "" -> known.owner = owner
        }
    }

    private val JsonObject.sku: String
        get() = this["inapp"].asJsonObject["product"].asString

    private fun ownedItems(owner: String) = JsonObject().apply {
        add("owned_items", JsonArray().apply {
            purchases.filter { it.owner == owner }.forEach { add(ownedItem(it)) }
        })
    }

    private fun ownedItem(purchase: Purchase): JsonObject {
        val product = products.first { it.sku == purchase.sku }
        val time = purchase.body["purchase_time"]?.asLong ?: 0L
        return JsonObject().apply {
            addProperty("owned_item_id", "owned-" + purchase.token.take(8))
            addProperty("product_id", product["product_id"].asString)
            add("permissions", product["permissions"])
            addProperty("status", 1)
            addProperty("purchase_time", time)
            addProperty("start_time", time)
            addProperty("expire_time", 0L)
            addProperty("quantity", 1)
            addProperty("is_subscription", product["type"].asString != "nc-item")
            addProperty("is_auto_renewing", product["type"].asString != "nc-item")
            addProperty("market", purchase.body["market"].asString)
            addProperty("inapp_product", purchase.sku)
            addProperty("origin_purchase_token", purchase.token)
            addProperty("order_id", purchase.body["order_id"]?.asString)
            addProperty("update_time", time)
            addProperty("is_acknowledged", true)
        }
    }

    /**
     * The page with each product's ownership: owned by this owner, by another owner on this
     * device, or free (a total subscription needs a sign-in first).
     */
    private fun page(kind: String, owner: String, device: String): JsonObject {
        val page = pages[kind].asJsonObject.deepCopy()
        val signedIn = owner != ""
        page["products"].asJsonArray.map { it.asJsonObject }.forEach { product ->
            val type = product["type"].asString
            val mine = purchases.firstOrNull { it.sku == product.sku && it.owner == owner }
            val other = purchases.firstOrNull { it.sku == product.sku && it.owner != owner && it.device == device }
            val status = when {
                mine != null -> when {
                    kind == "pinkfongtv" -> "already_subs_subscribed"
                    type == "nc-item" -> "already_purchased"
                    else -> "already_subscribed"
                }
                other != null -> when {
                    type == "nc-item" -> "purchased_nc_item_by_other_pid_and_require_login"
                    kind == "pinkfongtv" && type == "subs" ->
                        if (signedIn) "subscribed_ptv_subs_by_other_pid" else "subscribed_ptv_subs_by_other_pid_and_require_login"
                    kind == "interactive" && !signedIn -> "subscribed_subs_total_by_other_pid_and_require_login"
                    else -> "subscribed_total_subs_by_other_pid"
                }
                product.remove("scheduled_for_sale")?.asBoolean == true -> "scheduled_for_sale"
                type == "total-subs" && !signedIn -> "require_login_when_purchase_total_subs"
                else -> null
            }
            product.remove("permissions")
            mine?.let { product.add("owned_item", ownedItem(it)) }
            product.addProperty("is_subscribed", mine != null || other != null)
            product.addProperty("is_binding_by_current_pid", mine != null)
            product.addProperty("has_owner_uid", (mine ?: other)?.owner?.isNotEmpty() == true)
            product.addProperty("purchasable", mine == null && other == null && status != "scheduled_for_sale")
            product.addProperty("purchase_status", status)
        }
        return page
    }

    fun stop() = http.stop(0)

    private fun HttpExchange.reply(code: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        @JvmStatic
        fun start(): StandInServer = StandInServer(HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
    }
}
