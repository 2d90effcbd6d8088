/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage), which no public registry
 * serves: bytes are kept as files under one folder of this machine (the system property
 * firebase.storage.dir, else the temporary folder), and a download URL is an https URL of Firebase's
 * storage host, whose stand-in server serves the file. Only the members the app calls.
 */
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {
    val reference = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance() = instance

        internal val folder = File(System.getProperty("firebase.storage.dir")
            ?: File(System.getProperty("java.io.tmpdir"), "firebase-storage").path)
    }
}

class StorageReference internal constructor(private val path: String) {
    private val file get() = File(FirebaseStorage.folder, path)

    fun child(pathString: String) = StorageReference(listOf(path, pathString).filter { it.isNotEmpty() }.joinToString("/"))

    fun putBytes(bytes: ByteArray): UploadTask = UploadTask(try {
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(UploadTask.TaskSnapshot(StorageMetadata(this)))
    } catch (e: Exception) {
        Tasks.forException(e)
    })

    fun delete(): Task<Void> =
        if (file.delete()) Tasks.forResult(null) else Tasks.forException(FileNotFoundException(path))

    val downloadUrl: Task<Uri>
        get() = if (file.exists()) Tasks.forResult(Uri.parse("https://firebasestorage.googleapis.com/v0/b/stand-in.appspot.com/o/${Uri.encode(path)}?alt=media"))
        else Tasks.forException(FileNotFoundException(path))
}

class StorageMetadata internal constructor(val reference: StorageReference?)

class UploadTask internal constructor(private val task: Task<TaskSnapshot>) {
    class TaskSnapshot internal constructor(val metadata: StorageMetadata?)

    fun addOnSuccessListener(listener: OnSuccessListener<in TaskSnapshot>): UploadTask {
        task.addOnSuccessListener(listener)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): UploadTask {
        task.addOnFailureListener(listener)
        return this
    }
}
