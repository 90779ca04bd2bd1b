package l.q.v

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** The app's one Volley queue: `c.g(context)` gets it, `a(request)` adds a request. */
class c private constructor(context: Context) {
    private val queue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> a(request: Request<T>): Request<T> = queue.add(request)

    companion object {
        @Volatile
        private var instance: c? = null

        fun g(context: Context): c = instance ?: synchronized(this) { instance ?: c(context).also { instance = it } }
    }
}
