/*
 * Stand-in for the Firebase Auth sign-in service, which no registry here serves and which is not
 * rebuilt: anonymous sign-in gives a user with a new random uid for the life of the process.
 * It grants nothing else.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString().replace("-", ""))
        currentUser = user
        return Task(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}
