/*
 * Holds one category's id and name, both with defaults.
 */
package com.selremex.apk.api

data class Category(
    val id: Int = 0,

    val name: String = ""
)
