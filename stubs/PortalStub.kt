// Stand-in for the mining portal at https://minerportal.example, which can't be had here.
// It serves the pages and handlers the app calls, over HTTPS on 127.0.0.1:443 (the surefire
// setting -Djdk.net.hosts.file=stubs/hosts points the portal's host here), with a certificate
// for minerportal.example made by the JDK's keytool and trusted by this JVM. NanoHTTPD does the
// HTTP and keeps header case, so nativeLogin finds "Set-Cookie" as PHP sends it.
package stubs

import fi.iki.elonen.NanoHTTPD
import java.io.File
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class PortalStub(private val accounts: Map<String, String>) : NanoHTTPD("127.0.0.1", 443) {
    /** Session id -> time of its last use. */
    val sessions = ConcurrentHashMap<String, Long>()
    /** Each request as "METHOD path cookie-header". */
    val requests = CopyOnWriteArrayList<String>()

    override fun serve(session: IHTTPSession): Response {
        val cookie = session.headers["cookie"].orEmpty()
        requests += "${session.method} ${session.uri} $cookie"
        val sid = Regex("PHPSESSID=([^;\\s]+)").find(cookie)?.groupValues?.get(1)
        return when (session.uri) {
            "/portal/login_mobile_secure.php" -> {
                session.parseBody(HashMap())
                val email = session.parms["email"]
                val password = session.parms["password"]
                if (session.method == Method.POST && password != null && accounts[email] == password) {
                    val id = UUID.randomUUID().toString().replace("-", "")
                    sessions[id] = System.currentTimeMillis()
                    redirect("/portal/user/dashboard.php").apply { addHeader("Set-Cookie", "PHPSESSID=$id; path=/") }
                } else redirect("/portal/login.php")
            }
            "/portal/user/dashboard.php" ->
                if (sid != null && sessions.replace(sid, System.currentTimeMillis()) != null) html(DASHBOARD)
                else redirect("/portal/login.php")
            "/portal/login.php" -> html(LOGIN)
            else -> newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found")
        }
    }

    private fun html(body: String) = newFixedLengthResponse(Response.Status.OK, MIME_HTML, body)

    private fun redirect(path: String) =
        newFixedLengthResponse(Response.Status.FOUND, MIME_HTML, "").apply { addHeader("Location", path) }

    companion object {
        const val EMAIL = "miner@altevo.test"
        const val PASSWORD = "hash-rate-42"

        private const val LOGIN = """<html><body><form method="post" action="/portal/login_mobile_secure.php">
<input name="email" type="email"><input name="password" type="password"><button>Sign in</button></form></body></html>"""
        private const val DASHBOARD = """<html><body><h1>Dashboard</h1>
<button id="startMiningBtn">Start mining</button><button id="stopMiningBtn">Stop mining</button>
<button onclick="Android.clearSession()">Log out</button></body></html>"""

        private var running: PortalStub? = null

        /** Starts the portal once for this JVM, with one account, and makes the JVM trust it. */
        @Synchronized
        fun start(): PortalStub = running ?: PortalStub(mapOf(EMAIL to PASSWORD)).also { portal ->
            val pass = "portal-stub".toCharArray()
            val file = File("target/portal.p12")
            if (!file.exists()) {
                val keytool = File(System.getProperty("java.home"), "bin/keytool").path
                ProcessBuilder(
                    keytool, "-genkeypair", "-alias", "portal", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=minerportal.example", "-ext", "SAN=dns:minerportal.example",
                    "-storetype", "PKCS12", "-keystore", file.path, "-storepass", String(pass)
                ).inheritIO().start().waitFor()
            }
            val keyStore = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, pass) }
            portal.makeSecure(makeSSLSocketFactory(keyStore, kmf), null)
            portal.start(SOCKET_READ_TIMEOUT, true)
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keyStore) }
            HttpsURLConnection.setDefaultSSLSocketFactory(
                SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }.socketFactory
            )
            running = portal
        }
    }
}
