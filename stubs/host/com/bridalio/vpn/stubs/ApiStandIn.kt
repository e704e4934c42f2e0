// Stand-in for the backend API service (sign-in, billing, subscriptions, VPN access and entry nodes), for tests and the start on this machine.
package com.bridalio.vpn.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.InputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * HTTPS on 127.0.0.1:443 for https://service.example/api/v1/ (requests with Host updates.example
 * go to [UpdateStandIn]). State lives in memory for the JVM's life; [reset] clears it.
 *
 * Entry nodes: each location has entry nodes, small TCP servers on 127.0.0.1 (ephemeral ports).
 * A client sends the line `<uuid>\n`; the node closes unless the uuid is the current key of a user
 * with an ACTIVE subscription whose selected location this node serves, and unless the node is
 * down. Then it speaks TLS as the server (key store -Dstub.tls) and answers one HTTP/1.1 request:
 * `GET /cdn-cgi/trace` gives 200 text/plain with `ip=<exit ip of the location>`, anything else 404.
 */
object ApiStandIn {
    const val BASE_URL = "https://service.example/api/v1/"
    private const val ORIGIN = "https://service.example"

    /** Lifetime of each new access token. */
    @Volatile var accessTtl: Duration = Duration.ofMinutes(10)

    /** Time from payment until the subscription is ACTIVE; read whenever the status is asked. */
    @Volatile var allocationDelay: Duration = Duration.ofSeconds(3)

    /** After a select, this many access answers (the select's own first) say route_ready false. */
    @Volatile var selectWarmupReads: Int = 1

    /** The next request to this path (relative to /api/v1/, e.g. "vpn/access") fails once with this status. */
    @Volatile var failNext: Pair<String, Int>? = null

    /** Product ids and payment method codes no longer sold: still listed, but orders and payments with them are refused. */
    @Volatile var withdrawn: Set<String> = emptySet()

    /** details.retry_after of a forced 429 RATE_LIMITED. */
    @Volatile var retryAfterSeconds: Int = 30

    data class Account(
        val id: String,
        val email: String,
        val blocked: Boolean,
        val proxyId: String,
        val entryNodeId: String,
        val credentialId: String?,
        val uuid: String?,
        val subscriptionUrl: String,
    )

    data class Order(
        val id: String,
        val userId: String,
        val productId: String,
        val amount: String,
        val currency: String,
        var status: String,
        val createdAt: Instant,
        var paidAt: Instant? = null,
        var paymentProvider: String? = null,
        var subscriptionId: String? = null,
    )

    data class Payment(
        val id: String,
        val orderId: String,
        val externalId: String,
        val provider: String,
        val method: String,
        var status: String,
        val url: String,
    )

    data class Subscription(
        val id: String,
        val userId: String,
        var productId: String,
        var startedAt: Instant,
        var expiresAt: Instant,
        internal var allocationStart: Instant,
        internal var allocated: Boolean = false,
        internal var forced: String? = null,
    ) {
        /** A status set by a test, else EXPIRED after expiry, WAITING_FOR_ALLOCATION during the delay, else ACTIVE. */
        val status: String
            get() {
                val now = Instant.now()
                return forced ?: when {
                    !now.isBefore(expiresAt) -> "EXPIRED"
                    allocated || !now.isBefore(allocationStart.plus(allocationDelay)) -> "ACTIVE"
                    else -> "WAITING_FOR_ALLOCATION"
                }
            }
    }

    data class DeviceHeaders(val hwid: String, val os: String, val model: String)

    data class Product(val id: String, val name: String, val price: String, val currency: String, val durationDays: Int, val deviceLimit: Int?)

    data class PaymentMethod(val provider: String, val method: String, val title: String, val currencies: List<String>)

    class Location internal constructor(
        val id: String,
        val country: String,
        val countryName: String,
        val code: String,
        val city: String,
        val exitIp: String,
        val latencyMs: Double,
        val checkedAgo: Duration,
        val loadPercent: Double,
        nodeCount: Int,
    ) {
        val nodes: List<EntryNode> = (0 until nodeCount).map { EntryNode("$id-${'a' + it}", "$city entry ${'A' + it}", id) }
        val label: String get() = "$countryName · $exitIp"
    }

    class EntryNode internal constructor(val id: String, val name: String, val proxyId: String) {
        internal var server: ServerSocket? = null
        internal val publicKey: String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(32))
        internal val shortId: String = hex(8)
        val port: Int get() = server?.localPort ?: error("stand-ins not started")
        @Volatile var down: Boolean = false
            internal set
        /** Tunnels this node accepted (a good key, then TLS). */
        @Volatile var tunnels: Int = 0
            internal set
    }

    val products: List<Product> = listOf(
        Product("month-rub", "1 месяц", "299.00", "RUB", 30, 3),
        Product("year-rub", "12 месяцев", "2490.00", "RUB", 365, 5),
        Product("month-usd", "1 month", "4.99", "USD", 30, 3),
        Product("year-usd", "12 months", "39.00", "USD", 365, null),
    )

    val paymentMethods: List<PaymentMethod> = listOf(
        PaymentMethod("cardpay", "bank_card", "Банковская карта", listOf("RUB")),
        PaymentMethod("cardpay", "sbp", "СБП", listOf("RUB")),
        PaymentMethod("cryptopay", "usdt", "USDT", listOf("USD")),
        PaymentMethod("globalpay", "card", "International card", emptyList()),
    )

    val locations: List<Location> = listOf(
        Location("de-fra", "Germany", "Germany", "DE", "Frankfurt", "203.0.113.10", 38.0, Duration.ofMinutes(1), 41.0, 2),
        Location("de-ber", "Germany", "Germany", "DE", "Berlin", "203.0.113.11", 45.5, Duration.ofMinutes(15), 63.0, 1),
        Location("nl-ams", "NL", "Netherlands", "NL", "Amsterdam", "203.0.113.20", 52.0, Duration.ofMinutes(2), 27.0, 2),
        Location("fi-hel", "Finland", "Finland", "FI", "Helsinki", "203.0.113.30", 61.0, Duration.ofSeconds(30), 18.0, 1),
        Location("us-nyc", "United States", "United States", "US", "New York", "198.51.100.40", 118.0, Duration.ofMinutes(20), 55.0, 2),
        Location("pl-waw", "PL", "Poland", "PL", "Warsaw", "198.51.100.50", 47.0, Duration.ofMinutes(9), 72.0, 1),
        Location("jp-tyo", "Japan", "Japan", "JP", "Tokyo", "192.0.2.60", 210.0, Duration.ofMinutes(3), 12.0, 2),
    )

    private class User(val id: String, val email: String, val salt: ByteArray, val hash: ByteArray, var proxyId: String) {
        var blocked = false
        var entryIndex = 0
        var warmup = 0
        var credential: Credential? = null
        val subToken: String = token()
    }

    private class Credential(val id: String, val uuid: String)
    private class Session(val userId: String)
    private class Grant(val session: Session, var expiresAt: Instant)

    private val lock = Any()
    private val users = LinkedHashMap<String, User>() // by lower-case e-mail
    private val sessions = HashMap<String, Session>() // by refresh token
    private val grants = HashMap<String, Grant>() // by access token
    private val orderMap = LinkedHashMap<String, Order>()
    private val orderKeys = HashMap<Pair<String, String>, String>()
    private val paymentMap = LinkedHashMap<String, Payment>()
    private val paymentKeys = HashMap<Pair<String, String>, String>()
    private val subscriptions = HashMap<String, Subscription>() // by user id
    private val requestLog = ArrayList<String>()
    private var device: DeviceHeaders? = null
    private var logouts = 0
    private var refreshes = 0
    private var server: HttpsServer? = null

    /** Starts the HTTPS server on 127.0.0.1:443 and the entry nodes, once per JVM. */
    @Synchronized
    fun start() {
        if (server != null) return
        val https = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50)
        } catch (e: BindException) {
            throw IllegalStateException("127.0.0.1:443 is taken (another copy of the stand-ins, e.g. under another class loader?)", e)
        }
        https.httpsConfigurator = HttpsConfigurator(StandIns.tls)
        https.createContext("/") { handle(it) }
        https.executor = Executors.newCachedThreadPool { Thread(it, "stand-in https").apply { isDaemon = true } }
        // Started from a daemon thread so the server's dispatcher thread is a daemon too.
        thread(isDaemon = true) { https.start() }.join()
        locations.flatMap { it.nodes }.forEach(::startNode)
        server = https
    }

    /** Forgets all accounts, sessions, orders, payments, subscriptions and counters; settings back to defaults. */
    fun reset() = synchronized(lock) {
        users.clear(); sessions.clear(); grants.clear()
        orderMap.clear(); orderKeys.clear(); paymentMap.clear(); paymentKeys.clear(); subscriptions.clear()
        requestLog.clear(); device = null; logouts = 0; refreshes = 0
        accessTtl = Duration.ofMinutes(10); allocationDelay = Duration.ofSeconds(3); selectWarmupReads = 1
        failNext = null; retryAfterSeconds = 30; withdrawn = emptySet()
        locations.flatMap { it.nodes }.forEach { it.down = false; it.tunnels = 0 }
    }

    fun account(email: String): Account? = synchronized(lock) { users[email.trim().lowercase()]?.let(::snapshot) }

    fun orders(email: String? = null): List<Order> = synchronized(lock) {
        val userId = email?.let { userByEmail(it).id }
        orderMap.values.filter { userId == null || it.userId == userId }.map { it.copy() }
    }

    fun order(id: String): Order? = synchronized(lock) { orderMap[id]?.copy() }

    fun payments(orderId: String? = null): List<Payment> = synchronized(lock) {
        paymentMap.values.filter { orderId == null || it.orderId == orderId }.map { it.copy() }
    }

    fun subscription(email: String): Subscription? = synchronized(lock) { subscriptions[userByEmail(email).id]?.copy() }

    /** Last X-HWID / X-Device-OS / X-Device-Model seen on a /vpn/ request. */
    val lastDevice: DeviceHeaders? get() = synchronized(lock) { device }
    val logoutCount: Int get() = synchronized(lock) { logouts }
    val refreshCount: Int get() = synchronized(lock) { refreshes }

    /** Every API request as "METHOD path", path relative to /api/v1/. */
    val requests: List<String> get() = synchronized(lock) { requestLog.toList() }

    fun node(id: String): EntryNode = locations.flatMap { it.nodes }.first { it.id == id }
    fun node(port: Int): EntryNode = locations.flatMap { it.nodes }.first { it.port == port }
    fun setNodeDown(id: String, down: Boolean) { node(id).down = down }
    fun setNodeDown(port: Int, down: Boolean) { node(port).down = down }

    /** The only way to pay: marks the order PAID and provisions the subscription. */
    fun markPaid(orderId: String) = synchronized(lock) {
        val order = payable(orderId)
        val now = Instant.now()
        order.status = "PAID"
        order.paidAt = now
        paymentMap.values.filter { it.orderId == orderId }.forEach { it.status = "SUCCEEDED" }
        val product = products.first { it.id == order.productId }
        val days = Duration.ofDays(product.durationDays.toLong())
        val current = subscriptions[order.userId]?.takeIf { statusOf(it) in setOf("ACTIVE", "WAITING_FOR_ALLOCATION") }
        val subscription = if (current != null) {
            current.apply { expiresAt = expiresAt.plus(days); productId = product.id }
        } else {
            Subscription(newId("sub"), order.userId, product.id, now, now.plus(days), now).also { subscriptions[order.userId] = it }
        }
        order.subscriptionId = subscription.id
    }

    fun markFailed(orderId: String) = synchronized(lock) {
        payable(orderId).status = "FAILED"
        paymentMap.values.filter { it.orderId == orderId }.forEach { it.status = "FAILED" }
    }

    /**
     * Sets the user's subscription (made if missing) to [status] until [expiresAt]. "ACTIVE" means
     * allocated and then follows the clock (EXPIRED after [expiresAt]); any other status is kept as set.
     */
    fun setSubscription(email: String, status: String, expiresAt: Instant) = synchronized(lock) {
        val user = userByEmail(email)
        val now = Instant.now()
        val subscription = subscriptions.getOrPut(user.id) {
            Subscription(newId("sub"), user.id, products.first().id, now, expiresAt, now)
        }
        subscription.expiresAt = expiresAt
        subscription.allocated = status == "ACTIVE"
        subscription.forced = status.takeIf { it != "ACTIVE" }
    }

    fun blockUser(email: String, blocked: Boolean) = synchronized(lock) { userByEmail(email).blocked = blocked }

    /** Makes every access token issued so far expired (the next call with one gets 401 INVALID_TOKEN). */
    fun expireAccessTokens() = synchronized(lock) { grants.values.forEach { it.expiresAt = Instant.now() } }

    // ---- HTTP ----

    private class Fail(val status: Int, val code: String, message: String, val details: JsonObject? = null) : Exception(message)

    private class Call(val ex: HttpExchange, val args: List<String>, private val text: String) {
        lateinit var user: User
        val json: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                ?: throw invalid(listOf("body") to "Body must be a JSON object")
        }

        fun string(key: String): String? = (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun required(key: String): String = string(key) ?: throw invalid(listOf("body", key) to "Field required")
        fun header(name: String): String? = ex.requestHeaders.getFirst(name)?.takeIf { it.isNotBlank() }
    }

    private class Route(val method: String, path: String, val public: Boolean = false, val handler: (Call) -> JsonElement?) {
        val pattern = Regex(path.replace("{id}", "([^/]+)"))
    }

    private val routes = listOf(
        Route("POST", "auth/register", public = true) { register(it) },
        Route("POST", "auth/login", public = true) { login(it) },
        Route("POST", "auth/refresh", public = true) { refresh(it) },
        Route("POST", "auth/logout", public = true) { logout(it) },
        Route("GET", "me") { me(it.user) },
        Route("GET", "subscriptions/current") { subscriptionJson(it.user) },
        Route("GET", "products") { productsJson() },
        Route("GET", "payments/methods") { methodsJson() },
        Route("POST", "orders") { createOrder(it) },
        Route("GET", "orders") { call -> buildJsonArray { orderMap.values.filter { it.userId == call.user.id }.reversed().forEach { add(orderJson(it)) } } },
        Route("GET", "orders/{id}") { orderJson(findOrder(it.user, it.args[0])) },
        Route("POST", "orders/{id}/payment") { createPayment(it) },
        Route("GET", "vpn/access") { accessJson(it.user) },
        Route("GET", "vpn/connections") { connections(it.user) },
        Route("POST", "vpn/connections/select") { select(it) },
        Route("POST", "vpn/connections/entry") { entry(it) },
        Route("POST", "vpn/access/{id}/refresh") { rotate(it) },
        Route("POST", "vpn/devices/pair") { call ->
            requireAccess(call.user)
            buildJsonObject { put("subscription_url", subscriptionUrl(call.user)) }
        },
    )

    private fun handle(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host")?.substringBefore(':')?.lowercase()
            val path = ex.requestURI.rawPath
            when {
                host == UpdateStandIn.HOST -> UpdateStandIn.handle(ex)
                path.startsWith("/api/v1/") -> api(ex, path.removePrefix("/api/v1/"))
                path.startsWith("/pay/") -> payPage(ex, path.removePrefix("/pay/"))
                path.startsWith("/sub/") -> subscriptionList(ex, path.removePrefix("/sub/"))
                else -> throw Fail(404, "NOT_FOUND", "No such path")
            }
        } catch (f: Fail) {
            runCatching {
                if (f.code == "RATE_LIMITED") ex.responseHeaders.set("Retry-After", retryAfterSeconds.toString())
                StandIns.replyError(ex, f.status, f.code, f.message ?: f.code, f.details)
            }
        } catch (e: Exception) {
            runCatching { StandIns.replyError(ex, 500, "INTERNAL_ERROR", e.toString()) }
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, path: String) {
        val body = ex.requestBody.readBytes().decodeToString()
        val forced = synchronized(lock) {
            requestLog += "${ex.requestMethod} $path"
            failNext?.takeIf { it.first.trim('/') == path }?.also { failNext = null }?.second
        }
        if (forced != null) {
            throw when {
                forced == 429 -> Fail(429, "RATE_LIMITED", "Too many requests", buildJsonObject { put("retry_after", retryAfterSeconds) })
                forced >= 500 -> Fail(forced, "INTERNAL_ERROR", "Forced server error")
                else -> Fail(forced, "HTTP_$forced", "Forced error")
            }
        }
        val matching = routes.filter { it.pattern.matches(path) }
        val route = matching.firstOrNull { it.method == ex.requestMethod }
            ?: throw if (matching.isEmpty()) Fail(404, "NOT_FOUND", "No such endpoint") else Fail(405, "METHOD_NOT_ALLOWED", "Method not allowed")
        val call = Call(ex, route.pattern.matchEntire(path)!!.groupValues.drop(1), body)
        val result = synchronized(lock) {
            if (!route.public) call.user = authenticate(ex)
            if (path.startsWith("vpn/")) checkDevice(call)
            route.handler(call)
        }
        StandIns.reply(ex, if (result == null) 204 else 200, result?.toString()?.toByteArray())
    }

    private fun authenticate(ex: HttpExchange): User {
        val header = ex.requestHeaders.getFirst("Authorization")
        val token = header?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
            ?: throw Fail(401, "INVALID_TOKEN", "Missing bearer token")
        val grant = grants[token] ?: throw Fail(401, "INVALID_TOKEN", "Unknown access token")
        if (!Instant.now().isBefore(grant.expiresAt)) {
            grants.remove(token)
            throw Fail(401, "INVALID_TOKEN", "Access token expired")
        }
        val user = users.values.first { it.id == grant.session.userId }
        if (user.blocked) throw Fail(403, "USER_BLOCKED", "User is blocked")
        return user
    }

    private fun checkDevice(call: Call) {
        val headers = call.ex.requestHeaders
        val hwid = call.header("X-HWID")
        val os = headers.getFirst("X-Device-OS")
        val model = headers.getFirst("X-Device-Model")
        if (hwid == null || os == null || model == null) {
            throw Fail(400, "DEVICE_ID_REQUIRED", "X-HWID, X-Device-OS and X-Device-Model are required")
        }
        device = DeviceHeaders(hwid, os, model)
    }

    // ---- auth ----

    private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")

    private fun register(call: Call): JsonElement {
        val email = call.string("email")?.trim()
        val password = call.string("password")
        val errors = buildList {
            if (email == null || !EMAIL.matches(email)) add(listOf("body", "email") to "value is not a valid email address")
            if (password == null || password.length !in 8..128) add(listOf("body", "password") to "password must have 8 to 128 characters")
        }
        if (errors.isNotEmpty()) throw invalid(*errors.toTypedArray())
        val key = email!!.lowercase()
        if (key in users) throw Fail(409, "IDENTITY_ALREADY_EXISTS", "An account with this e-mail already exists")
        val salt = bytes(16)
        val user = User(newId("usr"), email, salt, hash(salt, password!!), locations.first().id)
        users[key] = user
        return issue(user)
    }

    private fun login(call: Call): JsonElement {
        val email = call.required("email").trim()
        val password = call.required("password")
        val user = users[email.lowercase()]
        if (user == null || !MessageDigest.isEqual(user.hash, hash(user.salt, password))) {
            throw Fail(401, "INVALID_CREDENTIALS", "Wrong e-mail or password")
        }
        if (user.blocked) throw Fail(403, "USER_BLOCKED", "User is blocked")
        return issue(user)
    }

    private fun refresh(call: Call): JsonElement {
        refreshes++
        val session = sessions.remove(call.required("refresh_token")) ?: throw Fail(401, "INVALID_TOKEN", "Unknown or revoked refresh token")
        val user = users.values.first { it.id == session.userId }
        if (user.blocked) throw Fail(403, "USER_BLOCKED", "User is blocked")
        return tokens(session)
    }

    private fun logout(call: Call): JsonElement? {
        logouts++
        val session = call.string("refresh_token")?.let { sessions.remove(it) } ?: return null
        grants.values.removeIf { it.session === session }
        return null
    }

    private fun issue(user: User) = tokens(Session(user.id))

    private fun tokens(session: Session): JsonElement {
        val refresh = "rt_" + token()
        val access = "at_" + token()
        sessions[refresh] = session
        grants[access] = Grant(session, Instant.now().plus(accessTtl))
        return buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("token_type", "bearer")
        }
    }

    private fun me(user: User) = buildJsonObject {
        put("id", user.id)
        put("status", if (user.blocked) "BLOCKED" else "ACTIVE")
        put("role", "user")
        putJsonArray("identities") {
            addJsonObject { put("provider", "email"); put("external_id", user.email) }
        }
    }

    // ---- billing ----

    private fun productsJson() = buildJsonArray {
        products.forEach { p ->
            addJsonObject {
                put("id", p.id); put("name", p.name); put("price", p.price); put("currency", p.currency)
                put("duration_days", p.durationDays); put("device_limit", p.deviceLimit)
            }
        }
    }

    private fun methodsJson() = buildJsonArray {
        paymentMethods.forEach { m ->
            addJsonObject {
                put("provider", m.provider); put("method", m.method); put("title", m.title)
                putJsonArray("currencies") { m.currencies.forEach { add(it) } }
            }
        }
    }

    private fun createOrder(call: Call): JsonElement {
        val key = call.header("Idempotency-Key") ?: throw invalid(listOf("header", "Idempotency-Key") to "Field required")
        val productId = call.required("product_id")
        orderKeys[call.user.id to key]?.let { return orderJson(orderMap.getValue(it)) }
        val product = products.firstOrNull { it.id == productId && it.id !in withdrawn } ?: throw Fail(404, "PRODUCT_NOT_FOUND", "No such product")
        val order = Order(newId("ord"), call.user.id, product.id, product.price, product.currency, "PENDING_PAYMENT", Instant.now())
        orderMap[order.id] = order
        orderKeys[call.user.id to key] = order.id
        return orderJson(order)
    }

    private fun createPayment(call: Call): JsonElement {
        val order = findOrder(call.user, call.args[0])
        val key = call.header("Idempotency-Key") ?: throw invalid(listOf("header", "Idempotency-Key") to "Field required")
        paymentKeys[call.user.id to key]?.let { return paymentJson(paymentMap.getValue(it)) }
        val provider = call.string("provider")
        if (provider != null && paymentMethods.none { it.provider == provider }) {
            throw Fail(422, "UNKNOWN_PAYMENT_PROVIDER", "No such payment provider")
        }
        val method = paymentMethods.firstOrNull { it.provider == provider && it.method == call.string("method") && it.method !in withdrawn }
            ?: throw Fail(422, "UNKNOWN_PAYMENT_METHOD", "No such payment method")
        if (method.currencies.isNotEmpty() && order.currency !in method.currencies) {
            throw Fail(422, "PAYMENT_METHOD_CURRENCY_MISMATCH", "${method.title} does not take ${order.currency}")
        }
        if (order.status !in setOf("PENDING_PAYMENT", "CREATED")) throw Fail(409, "ORDER_NOT_PAYABLE", "Order is ${order.status}")
        val id = newId("pay")
        val payment = Payment(id, order.id, "ext_" + hex(10), method.provider, method.method, "PENDING", "$ORIGIN/pay/$id")
        paymentMap[id] = payment
        paymentKeys[call.user.id to key] = id
        order.paymentProvider = method.provider
        return paymentJson(payment)
    }

    private fun findOrder(user: User, id: String) =
        orderMap[id]?.takeIf { it.userId == user.id } ?: throw Fail(404, "ORDER_NOT_FOUND", "No such order")

    private fun payable(orderId: String): Order {
        val order = orderMap[orderId] ?: throw IllegalArgumentException("no order $orderId")
        check(order.status in setOf("PENDING_PAYMENT", "CREATED")) { "order $orderId is ${order.status}" }
        return order
    }

    private fun orderJson(o: Order) = buildJsonObject {
        put("id", o.id); put("product_id", o.productId); put("subscription_id", o.subscriptionId)
        put("amount", o.amount); put("currency", o.currency); put("status", o.status)
        put("payment_provider", o.paymentProvider); put("created_at", iso(o.createdAt)); put("paid_at", o.paidAt?.let(::iso))
    }

    private fun paymentJson(p: Payment) = buildJsonObject {
        put("payment_id", p.id); put("external_payment_id", p.externalId); put("status", p.status); put("payment_url", p.url)
    }

    private fun subscriptionJson(user: User): JsonElement {
        val s = subscriptions[user.id] ?: throw Fail(404, "NO_ACTIVE_SUBSCRIPTION", "No subscription")
        return buildJsonObject {
            put("id", s.id); put("product_id", s.productId); put("status", statusOf(s))
            put("started_at", iso(s.startedAt)); put("expires_at", iso(s.expiresAt))
        }
    }

    private fun statusOf(s: Subscription): String = s.status.also { if (it == "ACTIVE") s.allocated = true }

    // ---- VPN ----

    private fun requireAccess(user: User): Subscription =
        subscriptions[user.id]?.takeIf { statusOf(it) == "ACTIVE" } ?: throw Fail(404, "VPN_ACCESS_NOT_FOUND", "No VPN access")

    private fun credential(user: User) = user.credential ?: Credential(newId("cred"), UUID.randomUUID().toString()).also { user.credential = it }

    private fun locationOf(user: User) = locations.first { it.id == user.proxyId }

    private fun subscriptionUrl(user: User) = "$ORIGIN/sub/${user.subToken}"

    private fun link(uuid: String, location: Location, node: EntryNode) =
        "vless://$uuid@127.0.0.1:${node.port}?type=tcp&security=reality&sni=www.example.com&fp=chrome" +
            "&pbk=${node.publicKey}&sid=${node.shortId}&flow=xtls-rprx-vision#" +
            URLEncoder.encode(location.countryName, Charsets.UTF_8).replace("+", "%20")

    /** The full access; a read during the warm-up after a select says route_ready false and uses one up. */
    private fun accessJson(user: User): JsonObject {
        val subscription = requireAccess(user)
        val credential = credential(user)
        val location = locationOf(user)
        val node = location.nodes[user.entryIndex]
        val ready = user.warmup <= 0
        if (!ready) user.warmup--
        return buildJsonObject {
            put("id", credential.id)
            put("subscription_id", subscription.id)
            put("status", "ACTIVE")
            put("expires_at", iso(subscription.expiresAt))
            put("subscription_url", subscriptionUrl(user))
            putJsonObject("node") { put("id", node.id); put("name", node.name); put("country", location.country); put("region", location.city) }
            putJsonArray("configs") { addJsonObject { put("protocol", "vless"); put("url", link(credential.uuid, location, node)) } }
            put("proxy_id", location.id)
            put("route_ready", ready)
            put("entry_managed", true)
            put("exit_ip", location.exitIp)
        }
    }

    private fun connections(user: User): JsonElement {
        val now = Instant.now()
        return buildJsonObject {
            putJsonArray("items") {
                locations.forEach { l ->
                    addJsonObject {
                        put("id", l.id); put("label", l.label); put("country", l.country); put("current", l.id == user.proxyId)
                        put("load_percent", l.loadPercent); put("latency_ms", l.latencyMs)
                        put("latency_checked_at", iso(now.minus(l.checkedAgo))); put("ip", l.exitIp)
                    }
                }
            }
            put("route_ready", user.warmup <= 0)
        }
    }

    private fun select(call: Call): JsonElement {
        requireAccess(call.user)
        val id = call.required("proxy_id")
        val location = locations.firstOrNull { it.id == id } ?: throw Fail(404, "PROXY_NOT_FOUND", "No such location")
        call.user.proxyId = location.id
        call.user.entryIndex = location.nodes.indexOfFirst { !it.down }.coerceAtLeast(0)
        call.user.warmup = selectWarmupReads
        return accessJson(call.user)
    }

    /** With failed_node naming the assigned node, moves the user to another node of the location. */
    private fun entry(call: Call): JsonElement {
        val user = call.user
        requireAccess(user)
        val location = locationOf(user)
        if (call.required("proxy_id") != location.id || call.required("exit_ip") != location.exitIp) {
            throw Fail(409, "ROUTE_CHANGED", "That location is no longer selected")
        }
        val count = location.nodes.size
        if (call.string("failed_node") == location.nodes[user.entryIndex].id && count > 1) {
            val others = (1 until count).map { (user.entryIndex + it) % count }
            user.entryIndex = others.firstOrNull { !location.nodes[it].down } ?: others.first()
        }
        return accessJson(user)
    }

    private fun rotate(call: Call): JsonElement {
        requireAccess(call.user)
        if (call.args[0] != credential(call.user).id) throw Fail(404, "VPN_ACCESS_NOT_FOUND", "No such access key")
        call.user.credential = Credential(newId("cred"), UUID.randomUUID().toString())
        return accessJson(call.user)
    }

    // ---- pages ----

    private fun payPage(ex: HttpExchange, id: String) {
        val (payment, order) = synchronized(lock) {
            val p = paymentMap[id]?.copy() ?: throw Fail(404, "PAYMENT_NOT_FOUND", "No such payment")
            p to orderMap.getValue(p.orderId).copy()
        }
        val html = """
            <!doctype html><html><head><meta charset="utf-8"><title>Payment ${payment.id}</title></head><body>
            <h1>Payment ${payment.id}</h1>
            <p>Order ${order.id}: ${order.amount} ${order.currency} by ${payment.provider}/${payment.method}.</p>
            <p>Status: ${payment.status}. This stand-in takes no payments.</p>
            </body></html>
        """.trimIndent()
        StandIns.reply(ex, 200, html.toByteArray(), "text/html; charset=utf-8")
    }

    /** Base64 of the user's vless links, one per entry node of the selected location. */
    private fun subscriptionList(ex: HttpExchange, token: String) {
        val text = synchronized(lock) {
            val user = users.values.firstOrNull { it.subToken == token } ?: throw Fail(404, "NOT_FOUND", "No such subscription")
            requireAccess(user)
            val location = locationOf(user)
            location.nodes.joinToString("\n") { link(credential(user).uuid, location, it) }
        }
        StandIns.reply(ex, 200, Base64.getEncoder().encode(text.toByteArray()), "text/plain; charset=utf-8")
    }

    // ---- entry nodes ----

    private fun startNode(node: EntryNode) {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        node.server = server
        thread(isDaemon = true, name = "stand-in node ${node.id}") {
            while (true) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true, name = "stand-in node ${node.id} conn") {
                    socket.use { runCatching { serveNode(node, it) } }
                }
            }
        }
    }

    private fun serveNode(node: EntryNode, socket: Socket) {
        socket.soTimeout = 20_000
        // The client sends its uuid as a text line before TLS. A VLESS server instead gets the
        // 16-byte uuid in a binary request header inside the REALITY TLS tunnel, and the publicKey
        // and shortId put into links are never checked here.
        val uuid = readLine(socket.getInputStream(), 100) ?: return
        val location = synchronized(lock) {
            val user = users.values.firstOrNull { it.credential?.uuid == uuid } ?: return
            val location = locationOf(user)
            if (location.id != node.proxyId || subscriptions[user.id]?.let(::statusOf) != "ACTIVE") return
            location
        }
        if (node.down) return
        val tls = StandIns.tls.socketFactory.createSocket(socket, null as InputStream?, true) as SSLSocket
        tls.useClientMode = false
        tls.startHandshake()
        synchronized(lock) { node.tunnels++ }
        val input = tls.inputStream.buffered()
        val request = readLine(input, 8192) ?: return
        var host = "1.1.1.1"
        while (true) {
            val line = readLine(input, 8192) ?: return
            if (line.isEmpty()) break
            if (line.startsWith("host:", ignoreCase = true)) host = line.substringAfter(':').trim()
        }
        val trace = request.split(' ').getOrNull(1) == "/cdn-cgi/trace"
        // fl and colo are fixed, sni is always off and there is no uag line, whereas Cloudflare's
        // /cdn-cgi/trace reports the real data center, the request's SNI state and its user agent.
        val body = if (trace) {
            "fl=stub\nh=$host\nip=${location.exitIp}\nts=${System.currentTimeMillis().let { "${it / 1000}.${"%03d".format(it % 1000)}" }}\nvisit_scheme=https\n" +
                "colo=STUB\nhttp=http/1.1\nloc=${location.code}\ntls=${tls.session.protocol}\nsni=off\n"
        } else {
            "not found\n"
        }
        val bytes = body.toByteArray()
        val head = "HTTP/1.1 ${if (trace) "200 OK" else "404 Not Found"}\r\nContent-Type: text/plain\r\n" +
            "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        tls.outputStream.apply { write(head.toByteArray() + bytes); flush() }
        tls.close()
    }

    /** One line without its CR LF, read byte by byte; null at end of stream or past [max] bytes. */
    private fun readLine(input: InputStream, max: Int): String? {
        val line = java.io.ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0 || line.size() > max) return null
            if (b == '\n'.code) return line.toString(Charsets.UTF_8).removeSuffix("\r")
            line.write(b)
        }
    }

    // ---- helpers ----

    private fun invalid(vararg errors: Pair<List<String>, String>) = Fail(
        422, "VALIDATION_ERROR", "Request validation failed",
        buildJsonObject {
            putJsonArray("errors") {
                errors.forEach { (loc, message) ->
                    addJsonObject {
                        putJsonArray("loc") { loc.forEach { add(it) } }
                        put("msg", message)
                        put("type", "value_error")
                    }
                }
            }
        },
    )

    private fun snapshot(u: User) = Account(
        u.id, u.email, u.blocked, u.proxyId, locationOf(u).nodes[u.entryIndex].id,
        u.credential?.id, u.credential?.uuid, subscriptionUrl(u),
    )

    private fun userByEmail(email: String) = users[email.trim().lowercase()] ?: throw IllegalArgumentException("no account $email")
    private fun iso(instant: Instant) = instant.truncatedTo(ChronoUnit.SECONDS).toString()
    private fun hash(salt: ByteArray, password: String) = MessageDigest.getInstance("SHA-256").digest(salt + password.toByteArray())
    private fun bytes(n: Int) = ByteArray(n).also(StandIns.random::nextBytes)
    private fun hex(n: Int) = bytes(n).joinToString("") { "%02x".format(it) }
    private fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(24))
    private fun newId(prefix: String) = "${prefix}_${hex(6)}"
}
