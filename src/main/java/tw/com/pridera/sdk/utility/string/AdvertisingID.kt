/*
 * Fetches the device's Google advertising ID on a background task and caches it in a process-wide
 * field. Callers always receive the result through the callback. It comes straight from the cache
 * when a non-blank value is held; otherwise it arrives once the task finishes.
 */
package tw.com.pridera.sdk.utility.string

import android.content.Context
import android.os.AsyncTask
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import java.io.IOException

object AdvertisingID
{
    interface GetGAIDCallback
    {
        fun onSuccess(advertisingId : String?)
    }

    private var mAdvertisingID : String? = null

    fun getAdvertisingID(context: Context, callback: GetGAIDCallback)
    {
        // A null or blank cache, including the empty string stored after a failed lookup, starts a
        // new fetch. Calls made before the first fetch finishes each start their own task.
        if (mAdvertisingID == null || mAdvertisingID.isNullOrBlank())
            getGAID(context, object: AdvertisingID.GetGAIDCallback {
                override fun onSuccess(advertisingId: String?) {
                    // Caches whatever came back, so an empty result is retried on the next call.
                    mAdvertisingID = advertisingId
                    callback.onSuccess(mAdvertisingID)
                }
            })
        else
            callback.onSuccess(mAdvertisingID)
    }

    private fun getGAID(context: Context, callback: GetGAIDCallback)
    {
        val task = GetGAIDTask(callback)
        task.execute(context)
    }

    private class GetGAIDTask(private var mCallback: GetGAIDCallback?) : AsyncTask<Context, Void, String>()
    {
        // Returns an empty string when no advertising id could be obtained
        override fun doInBackground(vararg context: Context): String?
        {
            var info : AdvertisingIdClient.Info? = null

            try
            {
                // Blocking call, which is why this runs inside the background task.
                info = AdvertisingIdClient.getAdvertisingIdInfo(context[0])
            }
            catch (e : GooglePlayServicesNotAvailableException)
            {
                e.printStackTrace()
            }
            catch (e : GooglePlayServicesRepairableException)
            {
                e.printStackTrace()
            }
            catch (e : IOException)
            {
                e.printStackTrace()
            }

            // If a caught exception left info null, the forced unwrap throws and the catch returns
            // an empty string instead.
            return try { info!!.id } catch (e: NullPointerException) { e.printStackTrace(); "" }
        }

        override fun onPostExecute(result: String?)
        {
            // Runs on the main thread once doInBackground returns.
            mCallback?.onSuccess(result)
        }
    }
}
