/*
 * Declares the backend's HTTP endpoints for Retrofit. Each method's annotation gives the verb and
 * a path relative to the base URL, and its parameter annotations place each argument in a header,
 * path segment, query string, JSON body or multipart part. All calls except getItems, getConfigs
 * and getCities require a non-null firebase-token header value, and getItems accepts null. Paths
 * mix v1 and v2 prefixes, and some operations are named by a literal trailing segment such as
 * methodName=addLike instead of by HTTP verb. Every method is suspend except getCities, which
 * returns a Call.
 */
package com.pelverel.nativegiftsapp.models.api

import com.pelverel.nativegiftsapp.models.app_models.Message
import com.pelverel.nativegiftsapp.models.app_models.User
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

// Contains networking calls
interface ApiInterface {

    // Get list of items
    @GET("api/v2/items")
    suspend fun getItems(@Header("firebase-token") firebaseToken: String?, @Query("city_id") city_id: Int?, @Query("distance") distanceKm: Int?, @Query("next_to") nextTo: String?, @Query("search") search: String?): GetItemsResponse

    // Get user
    @GET("api/v1/users/myself")
    suspend fun getUser(@Header("firebase-token") firebaseToken: String): GetUserResponse

    // Post user
    @POST("api/v1/users")
    suspend fun postUser(@Header("firebase-token") firebaseToken: String): PostUserResponse

    // Update user
    @PUT("api/v1/users/myself")
    suspend fun putUser(@Header("firebase-token") firebaseToken: String, @Body user: User): GeneralSuccessfulResponse

    // Add / Delete like
    @POST("api/v1/items/{itemId}/methodName=addLike")
    suspend fun postItemLike(@Header("firebase-token") firebaseToken: String, @Path("itemId") itemId:Int): GeneralSuccessfulResponse

    /**
     * Same path shape as postItemLike but with a different literal last segment, so itemId 7 gives
     * POST api/v1/items/7/methodName=deleteLike. The '=' is part of the path, not a query, because
     * no '?' precedes it.
     */
    @POST("api/v1/items/{itemId}/methodName=deleteLike")
    suspend fun deleteItemLike(@Header("firebase-token") firebaseToken: String, @Path("itemId") itemId:Int): GeneralSuccessfulResponse

    // Get Liked Items
    @POST("api/v2/users/myself/methodName=getLikedItems")
    suspend fun getLikedItems(@Header("firebase-token") firebaseToken: String, @Body bodyRequest: GetLikedItemsBodyRequest): GetLikedItemsResponse

    // Get single conversation, provide item_id and other_partecipant_id to identify it
    @GET("api/v2/chat/conversations")
    suspend fun getConversation(@Header("firebase-token") firebaseToken: String, @Query("item_id") itemId: Int, @Query("other_partecipant_id") otherPartecipantId: Int): GetConversationResponse

    // Post message
    @POST("api/v1/chat/conversations/{conversationId}/messages")
    suspend fun postMessage(@Header("firebase-token") firebaseToken: String, @Path("conversationId") conversationId: Int, @Body bodyRequest: Message): PostMessageResponse

    // Get messages from a conversation
    @GET("api/v1/chat/conversations/{conversationId}/messages")
    suspend fun getMessages(@Header("firebase-token") firebaseToken: String, @Path("conversationId") conversationId: Int): GetMessagesResponse

    // Get "my" conversations
    @GET("api/v2/users/myself/conversations")
    suspend fun getMyConversations(@Header("firebase-token") firebaseToken: String): GetMyConversationsResponse

    /**
     * A read that uses POST: the request body goes as JSON alongside the conversationId path
     * segment.
     */
    @POST("api/v1/chat/conversations/{conversationId}/messages/methodName=getNewReceivedMessages")
    suspend fun getNewReceivedMessages(@Header("firebase-token") firebaseToken: String, @Path("conversationId") conversationId: Int, @Body bodyRequest: GetNewReceivedMessagesBodyRequest): GetNewReceivedMessagesResponse

    /**
     * conversationId selects the conversation under users/myself, and the body is sent as JSON
     * with PUT.
     */
    @PUT("api/v1/users/myself/conversations/{conversationId}")
    suspend fun putConversation(@Header("firebase-token") firebaseToken: String, @Path("conversationId") conversationId: Int, @Body bodyRequest: PutConversationRequest): GeneralSuccessfulResponse

    /**
     * PUT and the DELETE below share this path. PUT carries a JSON body, while DELETE sends only
     * the header.
     */
    @PUT("api/v1/users/myself/fcm_token")
    suspend fun putFCMToken(@Header("firebase-token") firebaseToken: String, @Body bodyRequest: PutFCMTokenRequest): GeneralSuccessfulResponse

    @DELETE("api/v1/users/myself/fcm_token")
    suspend fun deleteFCMToken(@Header("firebase-token") firebaseToken: String): GeneralSuccessfulResponse

    /**
     * Returns a Call rather than suspending and sends no token. search is required, and Retrofit
     * URL-encodes it into the query string.
     */
    @GET("api/v1/cities")
    fun getCities(@Query("search") search: String): Call<GetCitiesResponse>

    // Update image of the user
    @Multipart
    @POST("api/v1/users/myself/methodName=updateProfileImage")
    suspend fun updateProfilePhoto(@Header("firebase-token") firebaseToken: String, @Part image: MultipartBody.Part): UpdateProfilePhotoResponse

    /**
     * Fetches a single item by id under v2, alongside the v2 list endpoint getItems.
     */
    @GET("api/v2/items/{itemId}")
    suspend fun getItem(@Header("firebase-token")firebaseToken: String, @Path("itemId") itemId:Int): GetItemResponse

    // Add item to the review to the backend
    @Multipart
    @POST("api/v2/itemstoreview")
    suspend fun postItemToReview(@Header("firebase-token") firebaseToken: String, @Part body: MultipartBody.Part, @Part image0: MultipartBody.Part?, @Part image1: MultipartBody.Part?, @Part image2: MultipartBody.Part?, @Part image3: MultipartBody.Part?, @Part image4: MultipartBody.Part?, @Part image5: MultipartBody.Part?): PostItemToReviewResponse

    @POST("api/v2/itemstoreview/{id}/methodName=update")
    @Multipart
    suspend fun updateItemToReview(@Header("firebase-token") firebaseToken: String, @Path("id") itemToReviewId: Int, @Part body: MultipartBody.Part, @Part image0: MultipartBody.Part?, @Part image1: MultipartBody.Part?, @Part image2: MultipartBody.Part?, @Part image3: MultipartBody.Part?, @Part image4: MultipartBody.Part?, @Part image5: MultipartBody.Part?): PostItemToReviewResponse

    // Myself items
    @GET("api/v2/users/myself/items")
    suspend fun getMyItems(@Header("firebase-token") firebaseToken: String): GetMyItemsResponse

    /**
     * Lists entries under itemstoreview for users/myself, separately from getMyItems.
     */
    @GET("api/v2/users/myself/itemstoreview")
    suspend fun getMyItemsToReview(@Header("firebase-token") firebaseToken: String): GetMyItemsToReviewResponse

    /**
     * Deletes by path id under v1, while the item reads use the v2 prefix.
     */
    @DELETE("api/v1/items/{itemId}")
    suspend fun deleteItem(@Header("firebase-token") firebaseToken: String, @Path("itemId") itemId: Int): GeneralSuccessfulResponse

    @DELETE("api/v1/itemstoreview/{itemToReviewId}")
    suspend fun deleteItemToReview(@Header("firebase-token") firebaseToken: String, @Path("itemToReviewId") itemToReviewId: Int): GeneralSuccessfulResponse

    /**
     * Same path prefix as putConversation; only the verb differs.
     */
    @DELETE("api/v1/users/myself/conversations/{conversationId}")
    suspend fun deleteConversation(@Header("firebase-token") firebaseToken: String, @Path("conversationId") conversationId: Int): GeneralSuccessfulResponse

    /**
     * Sends no header at all, so it needs no token.
     */
    @GET("api/v1/configs")
    suspend fun getConfigs(): GetConfigsResponse

    /**
     * A delete done as POST: the item id travels in the JSON body, not the path.
     */
    @POST("api/v1/users/myself/conversations/methodName=deleteAllConversationsAboutItem")
    suspend fun deleteAllConversationsAboutItem(@Header("firebase-token") firebaseToken: String, @Body bodyRequest: DeleteAllConversationsAboutItemRequest): GeneralSuccessfulResponse

    /**
     * POST and the GET below share this path, and POST sends the JSON body.
     */
    @POST("api/v1/consents")
    suspend fun postConsents(@Header("firebase-token") firebaseToken: String, @Body bodyRequest: PostConsentsBodyRequest): GeneralSuccessfulResponse

    @GET("api/v1/consents")
    suspend fun getMyConsents(@Header("firebase-token") firebaseToken: String):  GetMyConsentsResponse

    /**
     * Same path as getUser and putUser; the DELETE verb alone selects this operation.
     */
    @DELETE("api/v1/users/myself")
    suspend fun deleteUser(@Header("firebase-token") firebaseToken: String): GeneralSuccessfulResponse
}
