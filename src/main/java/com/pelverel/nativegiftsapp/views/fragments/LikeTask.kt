package com.pelverel.nativegiftsapp.views.fragments

import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseNetworkException
import com.pelverel.nativegiftsapp.R
import com.pelverel.nativegiftsapp.models.app_models.Item
import com.pelverel.nativegiftsapp.views.showInfoDialog

import java.util.concurrent.ExecutionException

/**
 * A like or unlike of the item shown by fragment; the runnables read the fragment from it.
 */
internal class LikeTask(val fragment: ItemFragment)

/**
 * Optimistic like: shown at once on the item page, in the explore list and in the saved items, then
 * sent to the server. Every failure path reverts all three and shows the error. Runs on
 * Dispatchers.IO, so view changes are posted to the main looper.
 */
internal suspend fun addLikeTask(fragment: ItemFragment) {
    val task = LikeTask(fragment)
    val item = fragment.item
    try {
        item.isLiked = true
        fragment.handler.post(AddLikeLikedRunnable(task))
        setLikedInExplore(fragment, item, true)
        // Tasks.await blocks, which is allowed only because this runs on Dispatchers.IO.
        val token = Tasks.await(fragment.auth.currentUser!!.getIdToken(true)).token!!
        fragment.savedItemsViewModel.addSavedItem(item)
        fragment.api.postItemLike(token, item.id)
    } catch (e: Exception) {
        item.isLiked = false
        fragment.handler.post(AddLikeUnlikedAgainRunnable(task))
        setLikedInExplore(fragment, item, false)
        fragment.savedItemsViewModel.removeSavedItem(item)
        showError(fragment, e)
    }
}

/**
 * Mirror of addLikeTask: the unlike is shown first and re-liked if the token or the request fails.
 */
internal suspend fun deleteLikeTask(fragment: ItemFragment) {
    val task = LikeTask(fragment)
    val item = fragment.item
    try {
        item.isLiked = false
        fragment.handler.post(AddLikeUnlikedRunnable(task))
        setLikedInExplore(fragment, item, false)
        fragment.savedItemsViewModel.removeSavedItem(item)
        val token = Tasks.await(fragment.auth.currentUser!!.getIdToken(true)).token!!
        fragment.api.deleteItemLike(token, item.id)
    } catch (e: Exception) {
        item.isLiked = true
        fragment.handler.post(AddLikeLikedRunnable(task))
        setLikedInExplore(fragment, item, true)
        fragment.savedItemsViewModel.addSavedItem(item)
        showError(fragment, e)
    }
}

// The item page holds its own copy of the item (parsed from JSON), so the explore list's entry with
// the same id is changed in place and posted again.
private fun setLikedInExplore(fragment: ItemFragment, item: Item, liked: Boolean) {
    val itemsListFromExplore = fragment.exploreViewModel.items.value ?: return
    itemsListFromExplore.filter { it is Item && it.id == item.id }.forEach { (it as Item).isLiked = liked }
    fragment.exploreViewModel.items.postValue(itemsListFromExplore)
}

// A token that fails for lack of network shows the network error; any other failure the general one.
private fun showError(fragment: ItemFragment, e: Exception) {
    val message = if (e is ExecutionException && e.cause is FirebaseNetworkException) R.string.network_error else R.string.general_error
    fragment.handler.post {
        fragment.context?.let { showInfoDialog(it, it.getString(message)) }
    }
}
