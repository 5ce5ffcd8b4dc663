package com.quadefen.android.data.network

import java.io.IOException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads subscription bodies. Build [Options] with subscriptionOptionsFor.
 */
object SubscriptionFetcher {

    data class Options(
        val timeoutSec: Int,
        /** Sent as `X-Vaylori-HWID`, or as the `hwid` cookie when [sendHwidInCookie] is on; null sends none. */
        val hwid: String?,
        val sendHwidInCookie: Boolean,
        /** Accept any TLS certificate and host name. */
        val allowInsecure: Boolean,
    )

    private val client = OkHttpClient()

    /** Trusts every certificate; used only when [Options.allowInsecure] is on. */
    private val trustAll = object : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /**
     * Synchronous - call off the main thread. Returns the body text; a network error, a non-2xx
     * response or an empty body throws.
     */
    fun fetch(url: String, options: Options): String {
        val timeout = options.timeoutSec.toLong()
        val http = client.newBuilder()
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .apply {
                if (options.allowInsecure) {
                    val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), null) }
                    sslSocketFactory(ssl.socketFactory, trustAll)
                    hostnameVerifier { _, _ -> true }
                }
            }
            .build()
        val request = Request.Builder()
            .url(url)
            .apply {
                val hwid = options.hwid ?: return@apply
                if (options.sendHwidInCookie) addHeader("Cookie", "hwid=$hwid") else addHeader("X-Vaylori-HWID", hwid)
            }
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body?.string()
            if (body.isNullOrBlank()) throw IOException("Empty response body")
            return body
        }
    }

    /** True when [body] starts with the binary or the armored header of the age format. */
    fun looksAgeEncrypted(body: String): Boolean {
        val start = body.trimStart()
        return start.startsWith("age-encryption.org/") || start.startsWith("-----BEGIN AGE ENCRYPTED FILE-----")
    }
}
