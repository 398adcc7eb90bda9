/*
 * Persists the logged-in user, the last city, the explore filter, the Google first name and the
 * login type in the private "PREFS" SharedPreferences file. Strings are stored directly, and
 * objects are stored as Gson JSON and parsed back on read. Every write uses commit(), so it
 * finishes on the calling thread before the method returns. currentlyOpenedConversation is plain
 * in-memory state shared with MyFirebaseService and is never written to disk.
 */
package com.pelverel.nativegiftsapp

import android.content.Context

import com.google.gson.Gson
import com.pelverel.nativegiftsapp.models.app_models.City
import com.pelverel.nativegiftsapp.models.app_models.ExploreFilter
import com.pelverel.nativegiftsapp.models.app_models.User

class StorageManager {
    companion object {
        val key_user = "USER_ID"
        val lastCity_key = "LAST_CITY"
        val exploreFilter_key = "EXPLORE_FILTER"
        val googleFirstName_key = "GOOGLE_FIRST_NAME"
        val loginType_key = "LOGIN_TYPE"
        /**
         * Lives only in memory, so it resets when the process restarts, and clean() does not touch
         * it.
         */
        var currentlyOpenedConversation: Int? = null

        /**
         * Stores the whole user as JSON under key_user, and getUser parses it back.
         */
        fun saveUser(context: Context, user: User) {
            val editor = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
            val serializedUser = Gson().toJson(user)
            editor.putString(key_user, serializedUser)
            // commit() blocks until the write is on disk; its success flag is ignored here and in
            // the other save methods.
            editor.commit()
        }

        fun saveGoogleFirstName(context: Context, name: String) {
            val editor = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
            editor.putString(googleFirstName_key, name)
            editor.commit()
        }

        fun saveLoginType(context: Context, loginType: String) {
            val editor = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
            editor.putString(loginType_key, loginType)
            editor.commit()
        }

        fun getLoginType(context: Context): String? {
            val sharedPreferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
            return sharedPreferences.getString(loginType_key, null)
        }

        fun getGoogleFirstName(context: Context): String? {
            val sharedPreferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
            return sharedPreferences.getString(googleFirstName_key, null)
        }

        /**
         * Returns null when no user has been saved or after clean().
         */
        fun getUser(context: Context): User? {
            val sharedPreferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
            val userString = sharedPreferences.getString(key_user, null)
            return if (userString != null) Gson().fromJson(userString, User::class.java) else null
        }

        fun saveLastCity(context: Context, city: City) {
            val editor = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
            val serializedCity = Gson().toJson(city)
            editor.putString(lastCity_key, serializedCity)
            editor.commit()
        }

        fun getLastCity(context: Context): City? {
            val sharedPreferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
            val serializedCity = sharedPreferences.getString(lastCity_key, null)
            return if (serializedCity != null) Gson().fromJson(serializedCity, City::class.java) else null
        }

        /**
         * copy("") replaces the filter's first constructor property with an empty string before
         * saving. A null filter is saved as the default ExploreFilter("", null, null), so a later
         * read never sees a missing value.
         */
        fun saveExploreFilter(context: Context, exploreFilter: ExploreFilter?) {
            val receivedExploreFilter = exploreFilter?.copy("")
            val editor = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
            editor.putString(exploreFilter_key, if (receivedExploreFilter != null) Gson().toJson(receivedExploreFilter) else Gson().toJson(ExploreFilter("",null, null)))
            editor.commit()
        }

        /**
         * Never returns null: if nothing is stored, it returns the same default filter that
         * saveExploreFilter writes for null.
         */
        fun getExploreFilter(context: Context): ExploreFilter {
            val sharedPreferences = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE)
            val exploreFilterString = sharedPreferences.getString(exploreFilter_key, null)
            return if (exploreFilterString != null) Gson().fromJson(exploreFilterString, ExploreFilter::class.java) else ExploreFilter("",null, null)
        }

        /**
         * Removes every key in "PREFS", including the user, city, filter, name and login type.
         */
        fun clean(context: Context) {
            val editor = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE).edit()
            editor.clear()
            editor.commit()
        }
    }
}
