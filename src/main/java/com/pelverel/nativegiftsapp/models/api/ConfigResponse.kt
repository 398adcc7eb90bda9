/*
 * One key/value string pair, filled by Gson from fields named key and value.
 */
package com.pelverel.nativegiftsapp.models.api

data class ConfigResponse (
    val key: String,
    val value: String,
)
