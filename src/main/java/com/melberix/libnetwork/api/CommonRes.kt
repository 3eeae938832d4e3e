/*
 * Generic response envelope holding the payload, status code, message and an error.
 */
package com.melberix.libnetwork.api

class CommonRes<T>(
    var error: CommonError? = null,
    var data: T? = null,
    var code: String?=null,
    var msg: String?=null,
)
