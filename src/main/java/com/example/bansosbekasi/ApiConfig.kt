package com.example.bansosbekasi

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of the backend. The base URL is a setting: the JVM system property
 * bansos.api.url points the app at another server (the stand-in on this machine, for example).
 */
object ApiConfig {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    // Both forms are called: the property and getApiService(); the JVM name keeps them apart
    @get:JvmName("apiServiceProperty")
    val apiService: ApiService
        get() = getApiService()

    fun getApiService(): ApiService {
        val baseUrl = System.getProperty("bansos.api.url", "https://server.example/api/")
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
