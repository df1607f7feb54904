/*
 * Parses JSON into a reified type, keeping its generic arguments by capturing them in a TypeToken.
 */
package com.dornemex.anke.gson

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

private inline fun <reified T : Any> Gson.fromJson(json: String): T {
    val type = object : TypeToken<T>() {}.type
    return fromJson<T>(json, type)
}
