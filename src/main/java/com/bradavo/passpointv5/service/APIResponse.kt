/*
 * Callback contract through which asynchronous API calls report a parsed result or a failure.
 */
package com.bradavo.passpointv5.service

interface APIResponse {
    fun onResponseFailure(message: String, obj: Any)
    fun onResponseSuccess(responseObject: Any)
}
