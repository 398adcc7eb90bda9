/*
 * Keeps the signed-in user's liked items as LiveData and reloads them from the backend whenever
 * the search text changes. Each fetch gets a refreshed ID token and requests the items that match
 * the current search. It then posts the list, the spinner flag or one of two error flags. Local
 * add and remove calls change the list without calling the backend.
 */
package com.pelverel.nativegiftsapp.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.auth.FirebaseAuth
import com.pelverel.nativegiftsapp.models.api.APIService
import com.pelverel.nativegiftsapp.models.api.GetLikedItemsBodyRequest
import com.pelverel.nativegiftsapp.models.app_models.Item
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SavedItemsViewModel : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    private val api = APIService()

    val items = MutableLiveData<ArrayList<Item>>(arrayListOf())

    val networkError = MutableLiveData<Boolean>()
    val generalError = MutableLiveData<Boolean>()

    val currentSearch = MutableLiveData("")

    val showOrangeSpinner = MutableLiveData<Boolean>()

    // The last fetch started; each waits for the one before, so the last search's list is shown last
    private var fetchJob: Job? = null

    init {
        // LiveData already holds "" here, so the observer fires at once and creating the ViewModel
        // starts the first fetch.
        currentSearch.observeForever {
            fetchFromBackend()
        }
    }

    fun addSavedItem(item: Item) {
        // Mutates the current list in place and sets that same instance. Changes run on the main
        // thread, so each starts from the list that the one before set.
        viewModelScope.launch(Dispatchers.Main) {
            items.value!!.add(0, item)
            items.value = items.value
        }
    }

    fun removeSavedItem(item: Item) {
        viewModelScope.launch(Dispatchers.Main) {
            // Drops every entry with a matching id, including duplicates, and sets a new list
            // instance.
            val tempItems = items.value!!.filter { it.id != item.id }
            items.value = ArrayList(tempItems)
        }
    }

    fun removeItemNotLiked() {
        // Keeps only items whose isLiked is exactly true, so null counts as not liked; postValue
        // lets this run from any thread.
        val tempItems = items.value!!.filter { it.isLiked == true }
        items.postValue(ArrayList(tempItems))
    }

    fun fetchFromBackend() {
        val previousFetch = fetchJob
        fetchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                previousFetch?.join()
                showOrangeSpinner.postValue(true)

                var token: String? = null

                auth.currentUser?.let {
                    // Tasks.await blocks this IO thread until the forced token refresh finishes.
                    // With no user, token stays null and the !! below throws, which is reported as
                    // a general error.
                    token = Tasks.await(it.getIdToken(true)).token!!
                }

                val backResp = api.getLikedItems(firebaseToken = token!!, GetLikedItemsBodyRequest(currentSearch.value!!))

                showOrangeSpinner.postValue(false)
                items.postValue(backResp.payload)
            }
            catch (e : Exception) {
                showOrangeSpinner.postValue(false)
                // Tasks.await wraps a failed token task in ExecutionException, so a Firebase
                // network failure is found through its cause.
                if (e is SocketTimeoutException || (e is ExecutionException && e.cause is FirebaseNetworkException)) {
                    networkError.postValue(true)
                }
                else {
                    generalError.postValue(true)
                }
            }
        }
    }
}
