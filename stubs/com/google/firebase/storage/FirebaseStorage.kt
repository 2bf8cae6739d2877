// Stand-in for the Firebase client (com.google.firebase.storage) and its Storage service: only the
// members this app calls. Files are kept in the folder that the system property
// firebase.storage.dir names, a temporary one by default.
package com.google.firebase.storage

import android.app.ActivityThread
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files

class FirebaseStorage private constructor() {

    private val folder = System.getProperty("firebase.storage.dir")?.let { File(it) }
        ?: Files.createTempDirectory("storage").toFile()

    fun getReference(path: String) = StorageReference(File(folder, path), path.trim('/'))

    companion object {
        private val shared by lazy { FirebaseStorage() }

        @JvmStatic
        fun getInstance() = shared
    }
}

class StorageReference internal constructor(private val file: File, private val path: String) {

    /** Stores the bytes behind the Uri under this reference's path. */
    fun putFile(uri: Uri): Task<Void> {
        val input = ActivityThread.currentApplication().contentResolver.openInputStream(uri)
            ?: return Tasks.forException(FileNotFoundException(uri.toString()))
        file.parentFile?.mkdirs()
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return Tasks.forResult<Void>(null)
    }

    /** An https URL that names the stored object; fails while nothing is stored here. */
    val downloadUrl: Task<Uri>
        get() = if (file.exists()) Tasks.forResult(Uri.parse("https://storage.local/$path"))
        else Tasks.forException(FileNotFoundException("Object does not exist at location $path"))
}
