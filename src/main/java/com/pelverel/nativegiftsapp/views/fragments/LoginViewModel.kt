/*
 * Empty view model with no state or behaviour; LoginFragment only obtains it.
 */
package com.pelverel.nativegiftsapp.views.fragments

import androidx.lifecycle.ViewModel

class LoginViewModel : ViewModel() {

}
