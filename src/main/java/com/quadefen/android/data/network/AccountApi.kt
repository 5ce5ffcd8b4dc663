package com.quadefen.android.data.network

import com.quadefen.android.data.model.AccountState
import com.quadefen.android.data.model.AccountStatus
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Network client for the account backend.
 * Returns a sealed [Result] so callers can distinguish "no network", "key
 * not in backend storage" and a real status, instead of folding all of
 * these cases into a single `AccountStatus?`.
 */
object AccountApi {

    sealed class Result {
        data class Success(val status: AccountStatus) : Result()

        /** Backend has no record of this key (404). */
        object KeyNotFound : Result()

        /** Anything else: no network, timeout, other HTTP errors, empty or unparseable body. */
        data class Failure(val cause: Throwable) : Result()
    }

    /**
     * Extra fields from the backend are ignored instead of failing the decode. A missing optional
     * field takes its default, but a missing state still fails.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Synchronous - call off the main thread / from an IO coroutine
     * dispatcher. [hwid] is sent as `X-Vaylori-HWID` when non-null; a null
     * value is simply omitted.
     */
    fun fetchStatus(baseUrl: String, key: String, hwid: String?): Result {
        val request = Request.Builder()
            .url("$baseUrl/account/$key")
            .apply { if (hwid != null) addHeader("X-Vaylori-HWID", hwid) }
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                when {
                    // This must stay ahead of the isSuccessful check, because a 404 is also
                    // unsuccessful and would otherwise be reported as a generic Failure instead of
                    // KeyNotFound.
                    response.code == 404 -> Result.KeyNotFound
                    !response.isSuccessful -> Result.Failure(IOException("HTTP ${response.code}"))
                    else -> {
                        // The body can only be read once, so it is read into a string a single
                        // time here.
                        val body = response.body?.string()
                        if (body.isNullOrBlank()) {
                            Result.Failure(IOException("Empty response body"))
                        } else {
                            Result.Success(parse(body))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // This also catches the SerializationException from a malformed body and the
            // IOException that parse throws for an unknown state, so fetchStatus returns those as
            // Failure instead of throwing.
            Result.Failure(e)
        }
    }

    @Serializable
    private data class AccountResponse(
        val state: String,
        @SerialName("period_ends_at") val periodEndsAt: Long? = null,
        @SerialName("grace_until") val graceUntil: Long? = null,
        @SerialName("devices_used") val devicesUsed: Int = 0,
        @SerialName("devices_limit") val devicesLimit: Int = 0,
        @SerialName("ads_required") val adsRequired: Boolean = false,
        @SerialName("ads_phase_ends_at") val adsPhaseEndsAt: Long? = null,
        @SerialName("telegram_linked") val telegramLinked: Boolean = false,
    )

    private fun parse(body: String): AccountStatus {
        val raw = json.decodeFromString<AccountResponse>(body)
        val state = when (raw.state) {
            "active" -> AccountState.ACTIVE
            "lapsed" -> AccountState.LAPSED
            "grace" -> AccountState.GRACE
            "trial" -> AccountState.TRIAL
            "telegram_required" -> AccountState.TELEGRAM_REQUIRED
            // Fail loud on an unknown state: surface it as a failure
            // rather than silently misclassifying it (e.g. as 'active').
            else -> throw IOException("Unknown account state: ${raw.state}")
        }
        return AccountStatus(
            state = state,
            periodEndsAt = raw.periodEndsAt,
            graceUntil = raw.graceUntil,
            devicesUsed = raw.devicesUsed,
            devicesLimit = raw.devicesLimit,
            adsRequired = raw.adsRequired,
            adsPhaseEndsAt = raw.adsPhaseEndsAt,
            telegramLinked = raw.telegramLinked,
        )
    }

    /** Success body of the trial endpoint: `{ "key": "..." }`. */
    @Serializable
    private data class TrialResponse(val key: String)

    sealed class CreateTrialResult {
        data class Success(val key: String) : CreateTrialResult()
        data class Failure(val cause: Throwable) : CreateTrialResult()
    }

    /**
     * Synchronous, same constraints as [fetchStatus] (call off the main
     * thread / from an IO coroutine dispatcher). [hwid] is sent as
     * `X-Vaylori-HWID`. The returned key is not persisted here.
     */
    fun createTrial(baseUrl: String, hwid: String): CreateTrialResult {
        val request = Request.Builder()
            .url("$baseUrl/account/trial")
            .addHeader("X-Vaylori-HWID", hwid)
            .post("".toRequestBody(null))
            .build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // This non-local return leaves the use block early, and use still closes the
                    // response on the way out.
                    return CreateTrialResult.Failure(IOException("HTTP ${response.code}"))
                }
                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    CreateTrialResult.Failure(IOException("Empty response body"))
                } else {
                    CreateTrialResult.Success(json.decodeFromString<TrialResponse>(body).key)
                }
            }
        } catch (e: Exception) {
            // Decode errors, such as a body without a key, end up here as Failure.
            CreateTrialResult.Failure(e)
        }
    }
}
