/*
 * Stand-in for Firebase Auth (com.google.firebase:firebase-auth), which no public registry serves.
 * A plain client of the identity stand-in server (stubs/server): e-mail/password sign-in returns the
 * user's uid and an ID token, which the app server stand-in maps back to its user. Only the members
 * the app calls.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL

open class FirebaseAuthException(message: String) : Exception(message)
class FirebaseAuthInvalidCredentialsException(message: String) : FirebaseAuthException(message)

class AuthResult(val user: FirebaseUser)

class GetTokenResult(val token: String?)

class FirebaseUser(val uid: String, val email: String, private val refreshToken: String) {
    /** Asks the identity server for a current ID token; fails when it can't be reached. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = identityCall("token", JsonObject().apply {
        addProperty("refreshToken", refreshToken)
    }) { GetTokenResult(it.get("idToken").asString) }
}

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> =
        identityCall("signInWithPassword", JsonObject().apply {
            addProperty("email", email)
            addProperty("password", password)
        }) {
            val user = FirebaseUser(it.get("localId").asString, it.get("email").asString, it.get("refreshToken").asString)
            currentUser = user
            AuthResult(user)
        }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}

private const val IDENTITY_URL = "https://identitytoolkit.googleapis.com/v1/accounts:"

/** Runs one request off the main thread, as the real SDK does; the task completes with its answer. */
private fun <T> identityCall(method: String, body: JsonObject, result: (JsonObject) -> T): Task<T> {
    val source = TaskCompletionSource<T>()
    Thread {
        try {
            val con = URL(IDENTITY_URL + method).openConnection() as HttpURLConnection
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write(body.toString().toByteArray()) }
            val ok = con.responseCode == HttpURLConnection.HTTP_OK
            val text = (if (ok) con.inputStream else con.errorStream).bufferedReader().readText()
            val json = JsonParser.parseString(text).asJsonObject
            when {
                ok -> source.setResult(result(json))
                json.get("error").asString == "INVALID_PASSWORD" ->
                    source.setException(FirebaseAuthInvalidCredentialsException("The password is invalid."))
                else -> source.setException(FirebaseAuthException(json.get("error").asString))
            }
        } catch (e: Exception) {
            source.setException(e)
        }
    }.start()
    return source.task
}
