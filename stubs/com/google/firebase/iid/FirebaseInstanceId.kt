// Stand-in for firebase-iid's FirebaseInstanceId, which needs Google Play services and Google's servers to issue a token.
package com.google.firebase.iid

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** Issues a new random token for each sender and scope, and the same one again on later calls. */
class FirebaseInstanceId private constructor() {
    private val tokens = ConcurrentHashMap<String, String>()

    /**
     * Unlike firebase-iid, where this call blocks on a network request and can throw IOException,
     * this stub makes a random UUID locally and never fails.
     */
    fun getToken(senderId: String, scope: String): String =
        tokens.getOrPut("$senderId/$scope") { UUID.randomUUID().toString() }

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
