/*
 * Fetches the backend configuration once, on an IO coroutine started when the ViewModel is
 * created, and turns the outcome into two LiveData flags. A successful response goes to
 * checkMinAppVersion, which compares the installed version code with the configured minimum. An
 * HTTP 503 raises maintenanceMode. Every other failure leaves both flags unset. Both flags are
 * only ever posted as true, with postValue because the work runs off the main thread.
 */
package com.pelverel.nativegiftsapp.viewmodels

import android.app.Application
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.ConfigResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import retrofit2.HttpException

class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    private val api = APIService()

    val androidAppNotSupported = MutableLiveData<Boolean>()
    val maintenanceMode= MutableLiveData<Boolean>()

    init {
        getConfigsFromBackend()
    }

    private fun getConfigsFromBackend() {
        viewModelScope.launch(Dispatchers.IO) {
                try {
                    val result = api.getConfigs()

                    //Verifico versione app della'app in esecuzone
                    checkMinAppVersion(result.payload)
                } catch (exception : HttpException) {
                    when(exception.code()) {
                        // Only 503 is mapped, so any other HTTP status falls through the when
                        // without setting a flag.
                        503 -> maintenanceMode.postValue(true)
                    }
                } catch (exception : Exception) {
                    //gli altri errori vengono ignorati
                }
            }
        }

    private fun checkMinAppVersion(configs: ArrayList<ConfigResponse>) {
        // If the key is missing, first throws NoSuchElementException, and a non-numeric value
        // makes toInt throw NumberFormatException. Both are swallowed by the generic catch. For
        // example, a minimum of 12 against an installed 10 posts true, while equal values pass.
        val minSupportedVersionCode  = configs.first { it.key == "ANDROID_MIN_SUPPORTED_APP_VERSION" }.value.toInt() //versione minima supportata
        var currentVersionCode = PackageInfoCompat.getLongVersionCode(getApplication<Application>().packageManager.getPackageInfo(getApplication<Application>().packageName, 0))
        if(minSupportedVersionCode>currentVersionCode) {
            androidAppNotSupported.postValue(true)
        }
    }

}
