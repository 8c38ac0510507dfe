/*
 * Holds one entry of the japi_connection resource, with each field filled by Gson from the JSON
 * key named in its annotation.
 */
package tw.com.pridera.sdk.utility.apiconnection

import com.google.gson.annotations.SerializedName

data class ApiExtensionData(
    @SerializedName("name"     ) val name     : String,
    @SerializedName("version"  ) val version  : Int,
    @SerializedName("japi"     ) val japi     : String,
    @SerializedName("japitest" ) val japitest : String,
    @SerializedName("path"     ) val path     : String
)
