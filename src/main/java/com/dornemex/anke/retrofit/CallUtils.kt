/*
 * Runs a Retrofit call synchronously and maps its possibly null body.
 */
package com.dornemex.anke.retrofit

import retrofit2.Call

fun <T, R> Call<T>.unwrapCall(f: (T?) -> R): R {
    val body = this.execute().body()
    return f(body)
}
