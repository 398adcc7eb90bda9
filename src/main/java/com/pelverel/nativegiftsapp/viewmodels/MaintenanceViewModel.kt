/*
 * Declares a ViewModel that holds no state and defines no methods.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.ViewModel

class MaintenanceViewModel : ViewModel() {
}
