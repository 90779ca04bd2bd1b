/*
 * Keeps one Volley queue for the process, built on the first getInstance; add passes requests
 * straight to it.
 */
package l.q.v

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** The app's one Volley request queue. */
class VolleyQueue private constructor(context: Context) {
    private val queue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> add(request: Request<T>): Request<T> = queue.add(request)

    companion object {
        @Volatile
        private var instance: VolleyQueue? = null

        // The volatile field and the second check under the lock keep a second queue from being
        // built.
        fun getInstance(context: Context): VolleyQueue =
            instance ?: synchronized(this) { instance ?: VolleyQueue(context).also { instance = it } }
    }
}
