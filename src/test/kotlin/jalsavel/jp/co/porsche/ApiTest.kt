/*
 * Robolectric tests of Api against the server replacement. One checks that a user the status
 * filter rejects ends in NoSuchElementException and leaves Store's earlier user unchanged. The
 * other checks that the session cookie stored during signUp is still sent after init builds a new
 * client.
 */
package jalsavel.jp.co.porsche

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    @Test
    fun getUserWithOtherStatusErrorsAndLeavesStoreAlone() {
        Host.signUp("api-status")
        Store.userSubject.onNext(Model.User())
        Host.server.failNext("/api/user", "408")
        // failNext sets up one altered reply for /api/user. The next call gets the normal reply
        // and publishes the user.
        val error = Api.getUser("api-status").test().await().errors().single()
        assertEquals(NoSuchElementException::class.java, error.javaClass)
        assertNull(Store.userSubject.value!!.user_id)
        assertEquals("api-status", Api.getUser("api-status").blockingGet().user_id)
        assertEquals("api-status", Store.userSubject.value!!.user_id)
    }

    @Test
    fun sessionCookieSurvivesNewInit() {
        Host.signUp("api-cookie")
        Api.init(RuntimeEnvironment.getApplication())
        assertEquals("api-cookie", Api.getLogin().blockingGet().user_id)
    }
}
