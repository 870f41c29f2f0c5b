/*
 * Builds a Retrofit client for the update store and declares its one call, which fetches
 * store.json as a coroutine Deferred. createService picks the base URL, then wires OkHttp, the
 * Gson converter and the coroutine call adapter. It also records the chosen URL so that getBaseUrl
 * can report it later.
 */
package app.store

import app.BuildConfig
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import kotlinx.coroutines.Deferred
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

interface StoreApi {

    companion object ServiceFactory {

        const val STORE_URL_PROPERTY = "store.url"

        /**
         * Stays null until createService runs, and each later call overwrites it with the URL
         * chosen at that time.
         */
        private var baseUrl: String? = null

        fun createService(): StoreApi {
            val okHttpClientBuilder = OkHttpClient.Builder()
            val loggingInterceptor = HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.NONE
            }
            okHttpClientBuilder.addInterceptor(loggingInterceptor)
            val okHttpClient = okHttpClientBuilder.build()
            // The system property STORE_URL_PROPERTY, when set, points the app at another store
            // server (e.g. the stand-in in stubs/). Otherwise any flavor other than "production" or
            // "orange" falls through to the debug store path.
            baseUrl = System.getProperty(STORE_URL_PROPERTY) ?: when (BuildConfig.FLAVOR) {
                "production" -> "https://android.store-host.example/store/"
                "orange" -> "https://android.store-host.example/store-orange/"
                else -> "https://android.store-host.example/store-debug/"
            }
            // Retrofit rejects a base URL that does not end in "/", so a value taken from the
            // system property must end with one, as each built-in URL does.
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl!!)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory())
                .build()
            return retrofit.create(StoreApi::class.java)
        }

        /**
         * Returns null if createService has not been called yet.
         */
        fun getBaseUrl() = baseUrl
    }

    /**
     * The path is resolved against the base URL, and Gson parses the body into UpdatesResponse.
     */
    @GET("store.json")
    fun fetchUpdates(): Deferred<UpdatesResponse>
}
