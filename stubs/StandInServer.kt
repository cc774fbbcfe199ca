/*
 * Stand-in for the three remote parts that the app calls and that can't be had here: the
 * subscriber-authentication API (token, introspect), the profile service (profile) and the host
 * that serves the profile files. One OkHttp MockWebServer on 127.0.0.1; its dispatcher computes
 * every answer from the request and what the stand-in holds: enrolled subscribers, the access
 * tokens it issued and the profiles it built for the stand-in operator.
 */
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** [clientID] and [clientSecret] are those of the one client registered here: the app's build. */
class StandInServer(private val clientID: String, private val clientSecret: String) : Dispatcher() {
    private val server = MockWebServer()
    private val gson = GsonBuilder().serializeNulls().create()
    private val signingKey = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "HmacSHA256")
    private val passwords = ConcurrentHashMap<String, String>()
    private val subscriberIds = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val profiles = ConcurrentHashMap<String, String>()
    private val caCertificate = Base64.getMimeDecoder().decode(
        File("stubs/operator-ca.pem").readText().substringAfter("-----BEGIN CERTIFICATE-----").substringBefore("-----END")
    )

    /** The stand-in operator's settings, as introspect gives them. */
    val providerId = "standin-operator"
    val friendlyName = "Stand-in Operator"
    val displayName = "Stand-in Operator Wi-Fi"
    val description = "Passpoint access of the stand-in operator"
    val naiRealm = "wifi.operator.example"
    val rcoi = listOf("5a03ba0000", "004096")

    fun start(): StandInServer {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** On 127.0.0.1 itself: MockWebServer would name it by the address's host name. */
    fun url(path: String): String = server.url(path).newBuilder().host("127.0.0.1").build().toString()

    /** Registers a subscriber and returns the enrolment link, ending in a signed main token. */
    fun enrol(username: String, password: String): String {
        passwords[username] = password
        subscriberIds[username] = UUID.randomUUID().toString()
        val header = base64Url("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = base64Url(gson.toJson(mapOf("username" to username)).toByteArray())
        return url("/enrol/$header.$payload.${sign("$header.$payload")}")
    }

    /** Told of each request and its answer's status. */
    var log: (String) -> Unit = {}

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        val response = when {
            path == "/v1/subscriber-authentication/token" -> token(request)
            path == "/v1/subscriber-authentication/introspect" -> introspect(request)
            path == "/profile-service/profile" -> profile(request)
            path.startsWith("/profiles/") && request.method == "GET" -> profiles[path.removePrefix("/profiles/")]
                ?.let { MockResponse().setHeader("Content-Type", "application/x-wifi-config").setBody(it) }
                ?: MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
        log("stand-in: ${request.method} $path: ${response.status.substringAfter(" ")}")
        return response
    }

    private fun token(request: RecordedRequest): MockResponse {
        val form = form(request)
        val username = form["token"]?.let { subscriberOf(it) }
        if (request.getHeader("X-Bradavo-Clientid") != clientID ||
            form["client_secret"] != clientSecret ||
            form["grant_type"] != "password" ||
            username == null || username != form["username"] ||
            passwords[username] != form["password"]
        ) {
            return json(401, mapOf("error" to "invalid_grant"))
        }
        val accessToken = UUID.randomUUID().toString()
        accessTokens[accessToken] = username
        return json(200, mapOf("access_token" to accessToken, "siteUrl" to url("/")))
    }

    private fun introspect(request: RecordedRequest): MockResponse {
        val credentials = request.getHeader("Authorization")?.removePrefix("Basic ")
            ?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrNull() }
        if (credentials != "$clientID:$clientSecret" ||
            request.getHeader("X-Bradavo-Clientid") != clientID
        ) {
            return json(401, mapOf("error" to "invalid_client"))
        }
        val username = accessTokens[form(request)["access_token"]] ?: return json(200, mapOf("active" to false))
        return json(
            200, mapOf(
                "active" to true, "providerId" to providerId, "subscriberId" to subscriberIds[username],
                "friendlyName" to friendlyName, "displayName" to displayName, "description" to description,
                "naiRealm" to naiRealm, "rcoi" to rcoi
            )
        )
    }

    private fun profile(request: RecordedRequest): MockResponse {
        val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
        val username = accessTokens[body.get("access_token")?.asString]
            ?: return json(401, mapOf("Response" to mapOf("Error" to "unknown access token", "Url" to null)))
        val realm = body.get("nai_realm").asString
        val file = passpointFile(
            body.get("friendly_name").asString, realm, body.getAsJsonArray("rcoi").map { it.asString },
            username, passwords.getValue(username)
        )
        val id = UUID.randomUUID().toString()
        profiles[id] = file
        return json(200, mapOf("Response" to mapOf("Error" to null, "Url" to url("/profiles/$id"))))
    }

    /**
     * An application/x-wifi-config file: base64 of a MIME multipart message holding the
     * PerProviderSubscription MO and the operator's CA certificate, each part base64 itself.
     */
    private fun passpointFile(friendlyName: String, realm: String, rcoi: List<String>, username: String, password: String): String {
        fun node(name: String, vararg children: String) = "<Node><NodeName>$name</NodeName>${children.joinToString("")}</Node>"
        fun leaf(name: String, value: String) = node(name, "<Value>${xml(value)}</Value>")
        val perProviderSubscription = "<MgmtTree xmlns=\"syncml:dmddf1.2\"><VerDTD>1.2</VerDTD>" + node(
            "PerProviderSubscription",
            "<RTProperties><Type><DDFName>urn:wfa:mo:hotspot2dot0-perprovidersubscription:1.0</DDFName></Type></RTProperties>",
            node(
                "i001",
                node("HomeSP", leaf("FriendlyName", friendlyName), leaf("FQDN", realm), leaf("RoamingConsortiumOI", rcoi.joinToString(","))),
                node(
                    "Credential", leaf("Realm", realm),
                    node(
                        "UsernamePassword", leaf("Username", username),
                        leaf("Password", Base64.getEncoder().encodeToString(password.toByteArray())),
                        node("EAPMethod", leaf("EAPType", "21"), leaf("InnerMethod", "MS-CHAP-V2"))
                    )
                )
            )
        ) + "</MgmtTree>"
        val boundary = UUID.randomUUID().toString().replace("-", "")
        val mime = Base64.getMimeEncoder()
        val message = "Content-Type: multipart/mixed; boundary=$boundary\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
            "--$boundary\r\nContent-Type: application/x-passpoint-profile\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
            mime.encodeToString(perProviderSubscription.toByteArray()) + "\r\n" +
            "--$boundary\r\nContent-Type: application/x-x509-ca-cert\r\nContent-Transfer-Encoding: base64\r\n\r\n" +
            mime.encodeToString(caCertificate) + "\r\n--$boundary--\r\n"
        return mime.encodeToString(message.toByteArray())
    }

    /** The username in a main token that this stand-in signed, else null. */
    private fun subscriberOf(mainToken: String): String? {
        val parts = mainToken.split(".")
        if (parts.size != 3 || !MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) return null
        return gson.fromJson(String(Base64.getUrlDecoder().decode(parts[1])), JsonObject::class.java).get("username")?.asString
    }

    private fun sign(content: String): String =
        base64Url(Mac.getInstance("HmacSHA256").apply { init(signingKey) }.doFinal(content.toByteArray()))

    private fun base64Url(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun form(request: RecordedRequest): Map<String, String> =
        request.body.readUtf8().split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }

    private fun json(code: Int, body: Any) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
