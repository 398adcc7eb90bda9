/*
 * Request body that wraps a list of Consent objects under the consents property.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Consent

data class PostConsentsBodyRequest(val consents: ArrayList<Consent>)
