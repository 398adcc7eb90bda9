/*
 * Supplies city suggestions for a search. Each call cancels the previous lookup before it starts a
 * new one, so only the latest search should update the list. An empty search clears the
 * suggestions without a request.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.app_models.City

import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CityFilterViewModel:ViewModel() {
    var currentAutocompleteJob:Job?=null //used to cancel the running autocomplete
    val networkError=MutableLiveData<Boolean>()
    val generalError=MutableLiveData<Boolean>()
    val suggestions=MutableLiveData<ArrayList<City>>(ArrayList())
    private val api= APIService()


    fun getSuggestions(currentSearch:String){
        currentAutocompleteJob?.cancel()
        currentAutocompleteJob=viewModelScope.launch(Dispatchers.IO) {
            try {
                if (currentSearch.isEmpty() && isActive) {
                    suggestions.postValue(ArrayList())
                }else {
                    // execute() blocks and is not interrupted by cancelling the job, so isActive
                    // is checked afterwards to keep a stale result from replacing a newer one.
                    val response = api.getCities(currentSearch).execute().body()!!
                    if (isActive){
                        suggestions.postValue(response.payload)
                    }
                }

            }catch (e: SocketTimeoutException){
                // Only a socket timeout counts as a network error; a null body hitting !! becomes
                // a general error.
                networkError.postValue(true)
            }catch (e:Exception){
                generalError.postValue(true)
            }
        }
    }
}
