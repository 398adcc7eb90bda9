/*
 * An empty view model with no state, fields or logic.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.ViewModel

class PrivacyPolicyViewModel : ViewModel() {}
