// Stand-in for MediaFacer's PictureGet (not served): reads the MediaStore images table through the ContentResolver.
package com.CodeBoy.MediaFacer

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

class PictureGet(private val context: Context) {

    fun getAllPictureContents(contentLocation: Uri): ArrayList<PictureContent> {
        val list = ArrayList<PictureContent>()
        val projection = arrayOf(
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED
        )
        context.contentResolver.query(contentLocation, projection, null, null, null)?.use { cursor ->
            val name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
            val size = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val date = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED)
            while (cursor.moveToNext()) {
                list.add(
                    PictureContent(
                        cursor.getString(name) ?: "", cursor.getString(data) ?: "",
                        cursor.getLong(size), cursor.getLong(date)
                    )
                )
            }
        }
        return list
    }

    companion object {
        val externalContentUri: Uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    }
}
