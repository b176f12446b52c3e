/*
 * Declares each backend endpoint as a suspending Retrofit method, and ApiConfig turns the
 * interface into a live client with Gson conversion. Methods typed with a model class get their
 * JSON decoded by Gson, while ResponseBody methods leave the raw JSON to the caller to parse.
 * Authorization parameters take the whole header value, scheme included, as ChatNotifier does with
 * "Bearer " plus the stored token. Multipart methods send text fields as RequestBody parts and
 * files as MultipartBody.Part. Where the Accept parameter comes first with a default, callers that
 * leave it out must pass the later arguments by name.
 */
package com.example.bansosbekasi

import com.example.bansosbekasi.data.model.AuthData
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Every call of the backend. Raw-JSON callers get ResponseBody; the first Accept header keeps its
 * default value.
 */
interface ApiService {

    // --- Autentikasi ---
    @POST("login")
    suspend fun login(@Body body: Map<String, String>): Response<ResponseBody>

    /**
     * Gson serialises the map as a flat JSON object, so each key becomes one field of the request
     * body.
     */
    @POST("verify-otp")
    suspend fun verifyOtp(@Body body: Map<String, String>): Response<ResponseBody>

    @Multipart
    @POST("face-verification")
    suspend fun uploadFaceVerification(
        @Header("Authorization") token: String,
        @Part fotoWajah: MultipartBody.Part
    ): Response<ResponseBody>

    /**
     * The token must already include its scheme, for example "Bearer abc", because Retrofit sends
     * the string unchanged.
     */
    @POST("logout")
    suspend fun logout(@Header("Authorization") token: String): Response<ReceivingResponse>

    /**
     * This is the only call without an Authorization header besides login and verifyOtp, so it
     * needs no session.
     */
    @GET("cek-versi")
    suspend fun cekVersi(): Response<ResponseBody>

    @Multipart
    @POST("profile")
    suspend fun updateProfile(
        @Header("Authorization") token: String,
        @Part("nama") nama: RequestBody,
        @Part("old_password") oldPassword: RequestBody?,
        @Part("new_password") newPassword: RequestBody?,
        @Part("new_password_confirmation") confirmPassword: RequestBody?,
        @Part foto: MultipartBody.Part?
    ): Response<AuthData>

    // --- Dashboard & Chat ---
    @GET("dashboard")
    suspend fun getDashboardData(@Header("Authorization") token: String): Response<DashboardResponse>

    /**
     * ChatNotifier calls this every 3 seconds and reads the unread field, falling back to 0 when
     * the body is missing.
     */
    @GET("chat/unread")
    suspend fun getUnreadCount(@Header("Authorization") token: String): Response<UnreadResponse>

    /**
     * The data list inside ChatResponse may be null, so readers must handle an absent history.
     */
    @GET("chat")
    suspend fun getChatRiwayat(@Header("Authorization") token: String): Response<ChatResponse>

    /**
     * Both parts are nullable and a null one is omitted, so text-only and image-only messages go
     * out as a single part.
     */
    @Multipart
    @POST("chat")
    suspend fun sendChat(
        @Header("Authorization") token: String,
        @Part("message") message: RequestBody?,
        @Part attachment: MultipartBody.Part?
    ): Response<ReceivingResponse>

    // --- Penyaluran ---
    @POST("kpm/cek")
    suspend fun cekKpm(
        @Header("Accept") accept: String = "application/json",
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<ResponseBody>

    /**
     * Coordinates travel as text parts, not numbers. The two required photos are always sent,
     * while a null fotoPendukung is dropped from the form.
     */
    @Multipart
    @POST("transaksi")
    suspend fun simpanTransaksi(
        @Header("Accept") accept: String = "application/json",
        @Header("Authorization") token: String,
        @Part("nokpm") nokpm: RequestBody,
        @Part("kode_tahap") kodeTahap: RequestBody,
        @Part("lat") lat: RequestBody,
        @Part("lon") lon: RequestBody,
        @Part("keterangan_tambahan") keteranganTambahan: RequestBody,
        @Part fotoKpm: MultipartBody.Part,
        @Part fotoKtp: MultipartBody.Part,
        @Part fotoPendukung: MultipartBody.Part?
    ): Response<ResponseBody>

    /**
     * Unlike cekKpm, this reply is decoded straight into TrackingResponse, so a body that does not
     * match leaves fields null instead of failing the call.
     */
    @POST("kpm/lacak")
    suspend fun lacakKpm(
        @Header("Accept") accept: String = "application/json",
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<TrackingResponse>

    /**
     * The dates are sent as query strings exactly as given; their format is set by the caller.
     */
    @GET("transaksi/riwayat")
    suspend fun getRiwayatTransaksi(
        @Header("Authorization") token: String,
        @Query("tgl_awal") tglAwal: String,
        @Query("tgl_akhir") tglAkhir: String
    ): Response<RiwayatResponse>

    // --- Serah Terima Kwitansi ---
    @POST("kwitansi/scan")
    suspend fun scanKwitansi(
        @Header("Accept") accept: String = "application/json",
        @Header("Authorization") token: String,
        @Body body: Map<String, String>
    ): Response<ResponseBody>

    /**
     * ReceivingActivity keeps its range as yyyy-MM-dd label text, and the raw body is returned for
     * the caller to split into total, recap and details.
     */
    @GET("kwitansi/laporan")
    suspend fun getLaporanKwitansi(
        @Header("Accept") accept: String = "application/json",
        @Header("Authorization") token: String,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String
    ): Response<ResponseBody>

    // --- Master Wilayah & Dokumentasi ---
    @GET("master/tahap")
    suspend fun getTahap(@Header("Authorization") token: String): Response<MasterTahapResponse>

    /**
     * The province list needs no parameter beyond the token.
     */
    @GET("master/provinsi")
    suspend fun getProvinsi(@Header("Authorization") token: String): Response<MasterProvinsiResponse>

    /**
     * The chosen province travels in the JSON body under a key set by the caller.
     */
    @POST("master/kabkota")
    suspend fun getKabkota(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>
    ): Response<MasterKabkotaResponse>

    /**
     * Same pattern as getKabkota, one level down the region tree.
     */
    @POST("master/kecamatan")
    suspend fun getKecamatan(
        @Header("Authorization") token: String,
        @Body request: Map<String, String>
    ): Response<MasterKecamatanResponse>

    /**
     * Each list element becomes its own part, so n photos give n file parts; an empty list sends
     * only the three text fields.
     */
    @Multipart
    @POST("dokumentasi")
    suspend fun uploadDokumentasi(
        @Header("Authorization") token: String,
        @Part("kode_tahap") kodeTahap: RequestBody,
        @Part("kode_kec") kodeKec: RequestBody,
        @Part("keterangan") keterangan: RequestBody,
        @Part fotoKegiatan: List<MultipartBody.Part>
    ): Response<ReceivingResponse>

    /**
     * Each map entry becomes one query parameter, so an empty map asks for the list without
     * filters.
     */
    @GET("dokumentasi")
    suspend fun getRiwayatDokumentasi(
        @Header("Authorization") token: String,
        @QueryMap params: Map<String, String>
    ): Response<RiwayatDokumentasiResponse>

    /**
     * The id is put into the path, so id 42 calls dokumentasi/42 relative to the base URL.
     */
    @DELETE("dokumentasi/{id}")
    suspend fun hapusDokumentasi(
        @Header("Authorization") token: String,
        @Path("id") id: Int
    ): Response<ReceivingResponse>
}
