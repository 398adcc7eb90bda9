/*
 * An empty ViewModel subclass that adds no state and no methods.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.ViewModel

class ItemViewModel : ViewModel()
