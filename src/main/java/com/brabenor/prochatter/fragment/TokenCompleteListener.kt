package com.brabenor.prochatter.fragment

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.GetTokenResult
import com.brabenor.prochatter.service.PCService
import com.brabenor.prochatter.util.FIREBASE_TOKEN
import com.brabenor.prochatter.util.PROCHATTRR_POST_ID_EXTRA
import com.brabenor.prochatter.util.PROCHATTRR_SERVICE_ACTION_UPDATE_FACEBOOK_POST
import timber.log.Timber

/**
 * After a Facebook share, gets a Firebase ID token and queues PCService work to update the post
 * with this id.
 */
class TokenCompleteListener(private val fragment: HomeFragment, private val id: Long): OnCompleteListener<GetTokenResult> {
    // Taken now, while the fragment is attached: the token may arrive after the user has left it.
    private val context: Context = fragment.requireActivity().applicationContext

    override fun onComplete(task: Task<GetTokenResult>) {
        if (task.isSuccessful) {
            // Gather the information needed to update.
            // Firebase token
            val firebaseTokenIntent = Intent()
            // The extra keys and the action string must match what PCService reads. The token is
            // null when the result is null.
            firebaseTokenIntent.putExtra(FIREBASE_TOKEN, task.result?.token)

            // Post ID
            firebaseTokenIntent.putExtra(PROCHATTRR_POST_ID_EXTRA, id)

            // Action
            firebaseTokenIntent.action = PROCHATTRR_SERVICE_ACTION_UPDATE_FACEBOOK_POST

            // Send the intent
            PCService.enqueueWork(context, firebaseTokenIntent)
        } else {
            // On failure the post update is never queued, and the error is only logged.
            Timber.e("Error getting token")
        }
    }
}
