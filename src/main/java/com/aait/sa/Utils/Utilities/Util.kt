/*
 * Writes any value to the debug log under the tag Util; a null is printed as "null".
 */
package com.aait.sa.Utils.Utilities

import android.util.Log

object Util {
    fun onPrintLog(any: Any?) {
        Log.d("Util", any.toString())
    }
}
