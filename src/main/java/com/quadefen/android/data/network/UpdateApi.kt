/*
 * Fetches a JSON version descriptor from the given URL over OkHttp and decodes it into
 * VersionInfo. Callers get null for a non-success status, a missing or blank body, or any network
 * or parsing exception.
 */
package com.quadefen.android.data.network

import java.util.concurrent.TimeUnit

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request

object UpdateApi {

    /**
     * Extra fields in the server's JSON are skipped instead of failing decoding; changelog may be
     * absent.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    @Serializable
    data class VersionInfo(
        @SerialName("version_code") val versionCode: Int,
        @SerialName("version_name") val versionName: String,
        @SerialName("download_url") val downloadUrl: String,
        val changelog: String? = null,
    )

    fun fetchLatestVersion(url: String): VersionInfo? {
        val request = Request.Builder().url(url).build()
        return try {
            // The use block closes the response on every path, including the early returns.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string()
                if (body.isNullOrBlank()) return null
                json.decodeFromString<VersionInfo>(body)
            }
        } catch (e: Exception) {
            null
        }
    }
}
