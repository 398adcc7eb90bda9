@file:JvmName("AdSlotKt")

package com.pelverel.nativegiftsapp.models.app_models

import java.util.UUID

internal fun randomId(): Long {
    val uuid = UUID.randomUUID()
    // Masking with Long.MAX_VALUE clears the sign bit, so ids are always 0 or positive.
    return uuid.mostSignificantBits and java.lang.Long.MAX_VALUE
}
