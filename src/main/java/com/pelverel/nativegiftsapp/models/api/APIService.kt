/*
 * Wraps one Retrofit proxy of ApiInterface and forwards each call to it, passing the caller's
 * firebase token and arguments through unchanged. The proxy is built once per instance from a base
 * URL read from a system property, with Gson converting request and response bodies. Suspend
 * methods send the request when called and, under Retrofit's coroutine support, throw on a network
 * failure or a non-2xx status instead of returning. getCities instead returns an unexecuted Call.
 * Only deleteAllConversationsAboutItem reshapes its input, wrapping the item id in a request body.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Message
import com.pelverel.nativegiftsapp.models.app_models.User
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// Calls a (Retrofit) ApiInterface
class APIService {
    /**
     * Read once at construction, so setting the backend.url system property after an instance
     * exists does not affect it. Interface paths are relative, so any path part in this URL must
     * end with '/', or Retrofit's baseUrl rejects it.
     */
    private val BASE_URL = System.getProperty("backend.url", "https://backend.example")
    /**
     * Retrofit builds a dynamic proxy that turns each annotated ApiInterface method into an HTTP
     * call, and every APIService instance creates its own builder and proxy.
     */
    private val api = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(ApiInterface::class.java)

    /**
     * Every parameter may be null, and Retrofit drops null query values and a null header. So
     * getItems(null, null, 10, null, null) sends only distance=10 and no firebase-token header.
     */
    suspend fun getItems(firebaseToken: String?, cityId: Int?, distanceKm: Int?, nextTo: String?, search: String?): GetItemsResponse{
        return api.getItems(firebaseToken, cityId, distanceKm, nextTo, search)
    }

    suspend fun getUser(firebaseToken: String): GetUserResponse {
        return api.getUser(firebaseToken)
    }

    suspend fun postUser(firebaseToken: String): PostUserResponse {
        return api.postUser(firebaseToken)
    }

    /**
     * Gson serializes the whole User object as the JSON body and by default leaves out its null
     * fields.
     */
    suspend fun putUser(firebaseToken: String, body: User): GeneralSuccessfulResponse {
        return api.putUser(firebaseToken, body)
    }

    suspend fun postItemLike(firebaseToken: String, itemId: Int): GeneralSuccessfulResponse {
        return api.postItemLike(firebaseToken, itemId)
    }

    suspend fun deleteItemLike(firebaseToken: String, itemId: Int): GeneralSuccessfulResponse {
        return api.deleteItemLike(firebaseToken, itemId)
    }

    suspend fun getLikedItems(firebaseToken: String, bodyRequest: GetLikedItemsBodyRequest): GetLikedItemsResponse {
        return api.getLikedItems(firebaseToken, bodyRequest)
    }

    suspend fun getConversation(firebaseToken: String, itemId: Int, otherPartecipantId: Int): GetConversationResponse {
        return api.getConversation(firebaseToken, itemId, otherPartecipantId)
    }

    suspend fun postMessage(firebaseToken: String, conversationId: Int, message: Message): PostMessageResponse{
        return api.postMessage(firebaseToken, conversationId, message)
    }

    suspend fun getMessages(firebaseToken: String, conversationId: Int): GetMessagesResponse {
        return api.getMessages(firebaseToken, conversationId)
    }

    suspend fun getMyConversations(firebaseToken: String): GetMyConversationsResponse {
        return api.getMyConversations(firebaseToken)
    }

    suspend fun getNewReceivedMessages(firebaseToken: String, conversationId: Int, bodyRequest: GetNewReceivedMessagesBodyRequest): GetNewReceivedMessagesResponse {
        return api.getNewReceivedMessages(firebaseToken, conversationId, bodyRequest)
    }

    suspend fun putConversation(firebaseToken: String, conversationId: Int, bodyRequest: PutConversationRequest): GeneralSuccessfulResponse {
        return api.putConversation(firebaseToken, conversationId, bodyRequest)
    }

    suspend fun putFCMToken(firebaseToken: String, bodyRequest: PutFCMTokenRequest): GeneralSuccessfulResponse {
        return api.putFCMToken(firebaseToken, bodyRequest)
    }

    suspend fun deleteFCMToken(firebaseToken: String): GeneralSuccessfulResponse {
        return api.deleteFCMToken(firebaseToken)
    }

    /**
     * Not suspend: the returned Call sends nothing until the caller runs execute() or enqueue(),
     * and a Call can be run only once. No token header is sent.
     */
    fun getCities(search: String): Call<GetCitiesResponse> {
        return api.getCities(search)
    }

    suspend fun updateProfilePhoto(firebaseToken: String, image: MultipartBody.Part): UpdateProfilePhotoResponse{
        return api.updateProfilePhoto(firebaseToken, image)
    }

    suspend fun getItem(firebaseToken: String, itemId: Int): GetItemResponse {
        return api.getItem(firebaseToken, itemId)
    }

    /**
     * The six image parts are nullable: a caller with fewer photos passes null for the unused
     * slots, and Retrofit leaves null parts out. Parts are sent in argument order, body first.
     */
    suspend fun postItemToReview(firebaseToken: String, body: MultipartBody.Part, image0: MultipartBody.Part?, image1: MultipartBody.Part?, image2: MultipartBody.Part?, image3: MultipartBody.Part?, image4: MultipartBody.Part?, image5: MultipartBody.Part?): PostItemToReviewResponse{
        return api.postItemToReview(firebaseToken, body, image0, image1, image2, image3, image4, image5)
    }

    /**
     * Same multipart layout as postItemToReview, with itemToReviewId placed in the URL path to
     * pick the entry to replace.
     */
    suspend fun updateItemToReview(firebaseToken: String, itemToReviewId: Int, body: MultipartBody.Part, image0: MultipartBody.Part?, image1: MultipartBody.Part?, image2: MultipartBody.Part?, image3: MultipartBody.Part?, image4: MultipartBody.Part?, image5: MultipartBody.Part?): PostItemToReviewResponse{
        return api.updateItemToReview(firebaseToken, itemToReviewId, body, image0, image1, image2, image3, image4, image5)
    }

    suspend fun getMyItems(firebaseToken: String): GetMyItemsResponse {
        return api.getMyItems(firebaseToken)
    }

    suspend fun getMyItemsToReview(firebaseToken: String): GetMyItemsToReviewResponse {
        return api.getMyItemsToReview(firebaseToken)
    }

    suspend fun deleteItem(firebaseToken: String, itemId: Int): GeneralSuccessfulResponse {
        return api.deleteItem(firebaseToken, itemId)
    }

    suspend fun deleteItemToReview(firebaseToken: String, itemToReviewId: Int): GeneralSuccessfulResponse {
        return api.deleteItemToReview(firebaseToken, itemToReviewId)
    }

    suspend fun deleteConversation(firebaseToken: String, conversationId: Int): GeneralSuccessfulResponse {
        return api.deleteConversation(firebaseToken, conversationId)
    }

    /**
     * Takes no token and, along with getCities, is the only call here sent without the
     * firebase-token header.
     */
    suspend fun getConfigs(): GetConfigsResponse {
        return api.getConfigs()
    }

    suspend fun deleteAllConversationsAboutItem(firebaseToken: String, itemId: Int): GeneralSuccessfulResponse {
        // The JSON body is built here, so itemId 42 goes out as {"item_id":42} rather than in the
        // URL.
        return api.deleteAllConversationsAboutItem(firebaseToken, DeleteAllConversationsAboutItemRequest(item_id=itemId))
    }

    suspend fun postConsents(firebaseToken: String, postConsentsBodyRequest: PostConsentsBodyRequest): GeneralSuccessfulResponse {
        return api.postConsents(firebaseToken, postConsentsBodyRequest)
    }

    suspend fun getMyConsents(firebaseToken: String): GetMyConsentsResponse {
        return api.getMyConsents(firebaseToken)
    }

    suspend fun deleteUser(firebaseToken: String): GeneralSuccessfulResponse {
        return api.deleteUser(firebaseToken)
    }

}
