// Part of the PersistentCookieJar replacement (see PersistentCookieJar.kt): the cookies in memory,
// one per name, domain and path.
package com.franmontiel.persistentcookiejar.cache

import okhttp3.Cookie

class SetCookieCache : Iterable<Cookie> {
    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies[key(it)] = it }
    }

    fun removeAll(oldCookies: Collection<Cookie>) {
        oldCookies.forEach { cookies.remove(key(it)) }
    }

    override fun iterator(): Iterator<Cookie> = cookies.values.toList().iterator()

    /**
     * Ignores the secure and host-only flags, which the library's cache also compares.
     */
    private fun key(cookie: Cookie) = "${cookie.name()}|${cookie.domain()}|${cookie.path()}"
}
