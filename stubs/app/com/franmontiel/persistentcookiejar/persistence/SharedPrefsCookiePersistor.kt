// Part of the PersistentCookieJar replacement (see PersistentCookieJar.kt): the cookies in
// SharedPreferences, each under its origin and name, stored as its Set-Cookie text.
package com.franmontiel.persistentcookiejar.persistence

import android.content.Context
import okhttp3.Cookie
import okhttp3.HttpUrl

class SharedPrefsCookiePersistor(context: Context) {
    private val preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> {
        return preferences.all.mapNotNull { (key, value) ->
            HttpUrl.parse(key.substringBefore('|'))?.let { url -> Cookie.parse(url, value as String) }
        }
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        cookies.forEach { editor.putString(key(it), it.toString()) }
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        cookies.forEach { editor.remove(key(it)) }
        editor.apply()
    }

    private fun key(cookie: Cookie) = (if (cookie.secure()) "https://" else "http://") + cookie.domain() + cookie.path() + "|" + cookie.name()
}
