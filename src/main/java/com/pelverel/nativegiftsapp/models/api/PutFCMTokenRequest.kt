/*
 * Request body carrying a single fcm_token string property.
 */
package com.pelverel.nativegiftsapp.models.api

data class PutFCMTokenRequest(val fcm_token: String)
