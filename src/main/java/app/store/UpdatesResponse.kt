/*
 * Maps the JSON of the store's update list, which holds a version, an optional message and the
 * apps on offer. Gson fills each field from its SerializedName key, not from the Kotlin name.
 */
package app.store

import com.google.gson.annotations.SerializedName

data class UpdatesResponse(
    @SerializedName("version")
    val version: Long,
    @SerializedName("message")
    val message: String?,
    @SerializedName("apps")
    val apps: List<App>
) {

    /**
     * Gson sets fields by reflection, so if a key is missing from the JSON, a non-null field such
     * as apks or devices is left null and a number is left at 0, despite its Kotlin type.
     */
    data class App(
        @SerializedName("package")
        val packageName: String,
        @SerializedName("icon")
        val icon: String?,
        @SerializedName("versionCode")
        val versionCode: Long,
        @SerializedName("versionName")
        val versionName: String?,
        @SerializedName("minSdkVersion")
        val minSdkVersion: Int,
        @SerializedName("maxSdkVersion")
        val maxSdkVersion: Int,
        @SerializedName("autoInstall")
        val autoInstall: Boolean,
        @SerializedName("details")
        val details: Map<String, Details>?,
        @SerializedName("apks")
        val apks: Map<String, Apk>,
        @SerializedName("devices")
        val devices: List<String>,
    ) {

        data class Details(
            @SerializedName("label")
            val label: String?,
            @SerializedName("description")
            val description: String?,
        )

        data class Apk(
            @SerializedName("url")
            val url: String,
            @SerializedName("md5")
            val md5: String,
        )
    }
}
