/*
 * Process-wide current-user stream, starting from a default Model.User instance.
 */
package jalsavel.jp.co.porsche

import io.reactivex.subjects.BehaviorSubject

class Store {
    companion object {
        val userSubject = BehaviorSubject.createDefault(Model.User())
    }
}
