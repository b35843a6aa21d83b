/*
 * Holds fixed values shared across the app, here the FCM sender ID.
 */
package com.aait.sa.Utils.Constants

object Constant {
    object FCM {
        /** The Firebase project's number, which sends this app's messages. */
        const val SENDER_ID = "000000000000"
    }
}
