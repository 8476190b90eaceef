package com.zentato.poueni.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The positioning backend, as built by [ApiClientFactory]. Every call returns the raw
 * [Response] so callers can branch on the HTTP code; transport failures throw.
 */
internal interface PoueniApi {
    /** Upload a batch of fingerprints; an entry without a position is rejected. */
    @POST("v1/contributions")
    suspend fun submitContributions(@Body batch: WireContributionBatch): Response<WireBatchResponse>

    /** This tenant's contributions, newest first, with the overall total. */
    @GET("v1/contributions")
    suspend fun listContributions(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int? = null,
    ): Response<WireContributionsResponse>

    /** Held-out rows of every session; only the total is read. */
    @GET("v1/contributions/held-out")
    suspend fun heldOutCount(@Query("limit") limit: Int): Response<WireCountResponse>

    /** Held-out rows of one calibration session, with their scans. */
    @GET("v1/contributions/held-out")
    suspend fun heldOutRows(@Query("sessionId") sessionId: String): Response<WireHeldOutResponse>

    /** Move a stored row to a corrected position. */
    @PATCH("v1/contributions/{id}/position")
    suspend fun correctPosition(@Path("id") id: Long, @Body position: WirePatchPositionRequest): Response<Unit>

    /** Estimate a position from one scan; 404 when nothing stored matches it. */
    @POST("v1/locate")
    suspend fun locate(@Body request: WireLocateRequest): Response<WireLocateResponse>

    /** Leave-one-out estimates for the stored points. */
    @GET("v1/replay-eval")
    suspend fun replayEval(@Query("limit") limit: Int): Response<WireReplayEvalResponse>

    @GET("v1/whoami")
    suspend fun whoami(): Response<WireWhoami>

    /**
     * A client keeps sending the key it was built with. Once a rotated key is returned, later
     * calls need a client built from that new key.
     */
    @POST("v1/api-keys/rotate")
    suspend fun rotateApiKey(): Response<WireRotateApiKeyResponse>

    @POST("v1/api-keys/revoke-previous")
    suspend fun revokePreviousApiKey(): Response<WireApiKeyActionResponse>

    @POST("v1/api-keys/revoke")
    suspend fun revokeApiKey(): Response<WireApiKeyActionResponse>

    /** The find-my-device command for this device (ring, lock, wipe, lost mode, alarm). */
    @GET("v1/devices/{deviceId}/locate-command")
    suspend fun locateCommand(@Path("deviceId") deviceId: String): Response<WireLocateCommand>

    /**
     * These reports have a Unit body. Callers learn the outcome from the status code alone, and
     * transport failures throw.
     */
    @POST("v1/presence")
    suspend fun reportPresence(@Body request: WirePresenceRequest): Response<Unit>

    @POST("v1/device-events")
    suspend fun reportDeviceEvent(@Body request: WireDeviceEventRequest): Response<Unit>

    @POST("v1/sim-change")
    suspend fun reportSimChange(@Body request: WireSimChangeRequest): Response<Unit>
}
