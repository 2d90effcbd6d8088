/*
 * Receives the outcome of the Facebook share dialog for one post id and reports it to
 * HomeFragment. Every outcome first sets facebookPostComplete. This stops the next postResponse
 * call from treating Facebook as pending, so it moves on to the Instagram or success branch.
 */
package com.brabenor.prochatter.fragment

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.google.firebase.auth.FirebaseAuth
import com.brabenor.prochatter.model.PostResponse

class FacebookShareCallback (private val fragment: HomeFragment, private val id: Long):  FacebookCallback<Sharer.Result> {
    override fun onSuccess(result: Sharer.Result?) {

        fragment.facebookPostComplete = true
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser!!
        // On success, the post id also goes on through TokenCompleteListener once the ID token
        // task completes. This happens asynchronously, usually after the postResponse call below.
        currentUser.getIdToken(false).addOnCompleteListener(TokenCompleteListener(fragment, id))
        fragment.postResponse(
            PostResponse(
                true, id.toString(),
                null
            )
        )
    }

    /**
     * A cancelled share is reported like a success, with no message, so the chain continues.
     */
    override fun onCancel() {
        fragment.facebookPostComplete = true
        fragment.postResponse(
            PostResponse(
                true,
                id.toString(),
                null
            )
        )
    }

    override fun onError(error: FacebookException?) {
        fragment.facebookPostComplete = true
        // A non-null message sends postResponse into its failure dialog. With no localized message
        // the response carries null and is handled like a success.
        val response = PostResponse(false, id.toString(), error?.localizedMessage)
        fragment.postResponse(response)
    }
}
