// Stand-in for Firebase (a sign-in service that can't be had here): the base of its exceptions.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)

class FirebaseNetworkException(message: String) : FirebaseException(message)
