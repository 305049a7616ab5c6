package com.melrelio.core

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.tasks.await

/** The Firestore instance and the signed-in user that the repos use. */
object Fb {
    val db: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    private val auth: FirebaseAuth get() = FirebaseAuth.getInstance()

    /** Signs in anonymously when nobody is signed in. */
    suspend fun ensureAuth() {
        if (auth.currentUser == null) auth.signInAnonymously().await()
    }

    fun uid(): String = auth.currentUser!!.uid
}
