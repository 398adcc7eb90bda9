// Stand-in for Firebase Instance ID (part of a push service that can't be had here): one token per
// process, as the device's registration for push messages.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {
    private val token = UUID.randomUUID().toString()

    val instanceId: Task<InstanceIdResult> get() = Tasks.forResult(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}

class InstanceIdResult(val token: String)
