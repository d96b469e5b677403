/*
 * Sends the app's calls to the API server and returns each reply as an RxJava Single. The typed
 * helpers get and post pass a path and a parameter map to call. For GET, call puts the map in the
 * query string; for any other method it sends the map as a form body. It runs the blocking OkHttp
 * call on the io scheduler, and Gson turns the reply text into the requested model type. All calls
 * share one client, which init replaces with one whose cookie jar is stored in SharedPreferences.
 * Calls made before init carry no stored session.
 */
package jalsavel.jp.co.porsche

import android.content.Context
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import com.google.gson.Gson
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * The API server's client. Each call runs off the main thread; a reply that is not 2xx is an
 * error whose message is the reply's text.
 */
object Api {
    // Basic authentication of the web page's host (placeholders)
    const val BASIC_AUTH_USER = "YOUR_USERNAME"
    const val BASIC_AUTH_PASS = "YOUR_PASSWORD"

    // A call from the web page: {"id":1,"method":"POST","path":"/api/login","params":{…}}
    class RequestData(val id: Int = 0, val method: String = "GET", val path: String = "", val params: Map<String, String>? = null)

    /**
     * Holds the raw reply text, not parsed, so the page can read it itself.
     */
    class ResponseData(val content: String)

    /**
     * The starting client has no cookie jar. The field is read only when a call is subscribed, so
     * a Single built before init still uses the client that init sets.
     */
    private var mClient = OkHttpClient()

    /**
     * Each init builds a new in-memory cache, but the persistor reads the same SharedPreferences.
     * Cookies saved earlier are therefore still sent, which ApiTest checks.
     */
    fun init(context: Context) {
        mClient = OkHttpClient.Builder()
                .cookieJar(PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context)))
                .build()
    }

    fun request(data: RequestData): Single<ResponseData> {
        return call(data.method, data.path, data.params ?: emptyMap()).map { ResponseData(it) }
    }

    fun getLogin(): Single<Model.Login> = get("/api/login")

    /**
     * Only a loaded user (status 1) passes, and it is published to Store.
     */
    fun getUser(userId: String): Single<Model.User> {
        // When ActiveUserFilter drops the user, the Maybe is empty, so toSingle signals
        // NoSuchElementException. The Store update runs only on success, so a rejected user leaves
        // the previous value in place.
        return get<Model.User>("/api/user", mapOf("user_id" to userId))
                .filter(ActiveUserFilter).toSingle()
                .doOnSuccess { Store.userSubject.onNext(it) }
    }

    fun getLogout(userId: String): Single<Model.Status> = get("/api/logout", mapOf("user_id" to userId))

    fun getIncentiveList(): Single<Model.IncentiveList> = get("/api/incentive")

    fun getUserIncentiveList(userId: String): Single<Model.IncentiveList> = get("/api/user/incentive", mapOf("user_id" to userId))

    fun getAssetsConfig(): Single<Model.Config> = get("/api/config")

    fun postBeginRecord(userId: String, position: Model.RecordPosition, time: String): Single<Model.History> =
            post("/api/record/begin", mapOf("user_id" to userId, "lat" to "${position.lat}", "lng" to "${position.lng}", "time" to time))

    fun postRecord(userId: String, historyId: String, positions: List<Model.RecordPosition>, time: String): Single<Model.Status> =
            post("/api/record", mapOf("user_id" to userId, "history_id" to historyId, "positions" to Gson().toJson(positions), "time" to time))

    fun postEndRecord(userId: String, historyId: String, position: Model.RecordPosition, time: String): Single<Model.Status> =
            post("/api/record/end", mapOf("user_id" to userId, "history_id" to historyId, "lat" to "${position.lat}", "lng" to "${position.lng}", "time" to time))

    fun postKillRecord(userId: String, historyId: String): Single<Model.Status> =
            post("/api/record/kill", mapOf("user_id" to userId, "history_id" to historyId))

    fun postIncentive(userId: String, incentiveId: String): Single<Model.Status> =
            post("/api/incentive", mapOf("user_id" to userId, "incentive_id" to incentiveId))

    /**
     * Reified T lets Gson be given the class at run time. Each reply is parsed by a new Gson
     * instance.
     */
    private inline fun <reified T> get(path: String, params: Map<String, String> = emptyMap()): Single<T> =
            call("GET", path, params).map { Gson().fromJson(it, T::class.java) }

    private inline fun <reified T> post(path: String, params: Map<String, String>): Single<T> =
            call("POST", path, params).map { Gson().fromJson(it, T::class.java) }

    private fun call(method: String, path: String, params: Map<String, String>): Single<String> {
        // Single.create does nothing until subscribed. subscribeOn(io) moves the blocking execute
        // off the subscriber's thread.
        return Single.create<String> { emitter ->
            try {
                val url = HttpUrl.parse(Config.API_BASE_URL + path)!!.newBuilder()
                val request = Request.Builder()
                // The method is upper-cased first, so "get" is treated as GET. Every other method
                // gets a form body, which is empty when there are no params.
                if (method.toUpperCase() == "GET") {
                    params.forEach { (key, value) -> url.addQueryParameter(key, value) }
                } else {
                    request.method(method.toUpperCase(), FormBody.Builder().apply {
                        params.forEach { (key, value) -> add(key, value) }
                    }.build())
                }
                // use closes the response after the body has been read, whether or not the reply
                // succeeded.
                mClient.newCall(request.url(url.build()).build()).execute().use { response ->
                    val body = response.body()?.string() ?: ""
                    if (response.isSuccessful) {
                        emitter.onSuccess(body)
                    } else {
                        // For example, a 408 reply with body "busy" fails with "busy", and a 408
                        // with an empty body fails with "HTTP 408".
                        emitter.tryOnError(IOException(if (body.isNotEmpty()) body else "HTTP ${response.code()}"))
                    }
                }
            } catch (e: IOException) {
                // A call whose caller has gone (a zip that failed already) drops its error
                emitter.tryOnError(e)
            }
        }.subscribeOn(Schedulers.io())
    }
}
