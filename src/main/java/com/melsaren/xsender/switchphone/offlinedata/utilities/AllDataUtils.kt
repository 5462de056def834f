/*
 * Gathers lists of installed launchable apps, videos, photos, audio and documents on the device
 * into model lists, with each item starting unselected. Videos and audio come from MediaStore
 * queries, and each row's path is turned into a file that must still exist. Photos come from the
 * MediaFacer library, and documents come from a recursive walk of external storage. The document
 * walk shares the mediaDocList field: fetchDocList resets it, getDirFromRoot fills it, and
 * fetchDocList then returns it, so the list must exist before the walk starts. Each file-based
 * item's date is the file's last-modified time in milliseconds, as a decimal string.
 */
package com.melsaren.xsender.switchphone.offlinedata.utilities

import android.content.ContentResolver
import android.content.Context
import android.content.pm.ApplicationInfo
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import com.CodeBoy.MediaFacer.MediaFacer
import com.CodeBoy.MediaFacer.PictureGet
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.models.AllApps
import com.melsaren.xsender.switchphone.offlinedata.models.AllOtherDataModel
import java.io.File
import java.util.Arrays

class AllDataUtils {

    //apps
    fun fetchAppsList(context: Context): ArrayList<AllApps> {
        // Builds one AllApps per installed package that has a launch intent; size, path and date
        // all come from that package's public source file.
        val appsList = ArrayList<AllApps>()
        val pm = context.packageManager
        //get a list of installed apps.
        val packages = pm?.getInstalledApplications(0)
        if (packages != null) {
            for (applicationInfo in packages) {
                // The two tests cover both a set and a clear FLAG_SYSTEM bit, so system and user
                // apps both pass and only the launch-intent check below filters.
                if (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == ApplicationInfo.FLAG_SYSTEM || applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                    // Only packages with a launchable entry are listed; all others are dropped
                    // here.
                    if (pm.getLaunchIntentForPackage(applicationInfo.packageName) != null) {

                        val packageDirectory = applicationInfo.publicSourceDir
                        val sourceFile = File(packageDirectory)
                        val itemName = applicationInfo.loadLabel(pm).toString()
                        val itemPackage = applicationInfo.packageName
                        val packageInfo = pm.getPackageInfo(applicationInfo.packageName, 0)
                        // The size is the byte length of the public source file, and File.length
                        // gives 0 if that file cannot be read.
                        val itemSize = File(packageInfo.applicationInfo.publicSourceDir).length()
                        val itemPath =
                            File(packageInfo.applicationInfo.publicSourceDir).absolutePath
                        // lastModified counts milliseconds since the epoch, or gives 0 when the
                        // file is missing.
                        val itemDate =
                            File(packageInfo.applicationInfo.publicSourceDir).lastModified()
                                .toString()

                        val app = AllApps(
                            itemName,
                            itemPackage,
                            itemSize,
                            itemPath,
                            isSelectedFile = false,
                            itemDate
                        )
                        appsList.add(app)
                    }
                }
            }
        }
        return appsList
    }

    //videos
    fun fetchVideoList(context: Context): ArrayList<AllOtherDataModel> {
        // Works in two passes: the cursor is first reduced to files that exist, then each file
        // becomes an item labeled with the videos string.
        val videoList = ArrayList<AllOtherDataModel>()
        val tempVideoList = ArrayList<File>()
        val videoUri: Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        val contentresolver: ContentResolver = context.contentResolver
        // A null projection returns all columns, and ordering by _ID descending puts the highest
        // IDs first.
        val cursor: Cursor? = contentresolver.query(
            videoUri,
            null, null, null, MediaStore.Video.Media._ID + " DESC"
        )
        // A null or empty cursor skips straight to an empty result.
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                // Rows whose DATA path is null are skipped rather than turned into a File.
                val fileString: String =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)) ?: continue
                val file = File(fileString)
                // Index entries whose file is gone from disk are dropped, so the length and date
                // below are read from real files.
                if (file.exists()) {
                    tempVideoList.add(file)
                }
            }
        }
        for (temp in tempVideoList) {
            val videoItem = AllOtherDataModel(
                temp.name,
                temp.absolutePath,
                temp.length(),
                context.getString(R.string.videos),
                R.drawable.ic_baseline_image_24,
                temp.lastModified().toString(),
                false
            )
            videoList.add(videoItem)
        }
        // The cursor is closed only after both passes, and the null-safe call covers a query that
        // returned null.
        cursor?.close()
        return videoList
    }

    //photo
    fun fetchPhotoList(context: Context): ArrayList<AllOtherDataModel> {
        // Any exception from MediaFacer or from building items is printed, and the photos
        // collected before it are still returned.
        val photoList = ArrayList<AllOtherDataModel>()
        try {
            // MediaFacer reads pictures from the external content URI and supplies each one's
            // name, path, size and modified date.
            val contentList = MediaFacer.withPictureContex(context)
                .getAllPictureContents(PictureGet.externalContentUri)
            for (picture in contentList) {
                val photoItem = AllOtherDataModel(
                    picture.picturName, picture.picturePath, picture.pictureSize, context.getString(R.string.photos),
                    R.drawable.ic_baseline_image_24, picture.date_modified.toString(),
                    false
                )
                photoList.add(photoItem)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return photoList
    }

    //music
    fun fetchMusicList(context: Context): ArrayList<AllOtherDataModel> {
        // Uses the same two-pass scheme as fetchVideoList, but on the audio table, with the music
        // label and a music-note icon.
        val musicList = ArrayList<AllOtherDataModel>()
        val tempMusicList = ArrayList<File>()
        val audioUri: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val contentresolver: ContentResolver = context.contentResolver
        val cursor: Cursor? = contentresolver.query(
            audioUri,
            null, null, null, MediaStore.Audio.Media._ID + " DESC"
        )
        if (cursor != null && cursor.count > 0) {
            while (cursor.moveToNext()) {
                val fileString: String =
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)) ?: continue
                val file = File(fileString)
                if (file.exists()) {
                    tempMusicList.add(file)
                }
            }
        }
        for (temp in tempMusicList) {
            val audioItem = AllOtherDataModel(
                temp.name,
                temp.absolutePath,
                temp.length(),
                context.getString(R.string.music),
                R.drawable.ic_baseline_music_note_24,
                temp.lastModified().toString(),
                false
            )
            musicList.add(audioItem)
        }
        // As with videos, the cursor stays open until the list is built, and the call is skipped
        // when the query returned null.
        cursor?.close()
        return musicList
    }

    //documents
    private val EXCEL_FORMAT = arrayOf(".xls", ".xlsx")
    /**
     * These extension arrays drive getAllDocFiles; getDirFromRoot tests its own extensions inline
     * and also accepts .zip.
     */
    private val WORD_FORMAT = arrayOf(".doc", ".docx")
    private val POWERPOINT_FORMAT = arrayOf(".ppt", ".pptx")
    private val TXT_FORMAT = arrayOf(".txt")
    private val PDF_FORMAT = arrayOf(".pdf")
    /**
     * Shared result buffer for the document walk; it is null until fetchDocList runs and is
     * replaced by a fresh list on every call, so repeated scans do not pile up.
     */
    private var mediaDocList: ArrayList<AllOtherDataModel>? = null

    fun fetchDocList(context: Context): ArrayList<AllOtherDataModel> {
        mediaDocList = ArrayList()
        // The walk starts at the top of external storage, so its cost grows with every file
        // reachable from there.
        val rootPath: String = Environment.getExternalStorageDirectory().absolutePath
        // The walk runs synchronously, and the whole tree is visited before the list is returned.
        getDirFromRoot(rootPath, context)
        return mediaDocList!!
    }

    /**
     * Public entry to the recursive walk that appends matches to mediaDocList; called before
     * fetchDocList, it reaches the !! inside the try and adds nothing.
     */
    fun getDirFromRoot(rootPath: String, context: Context) {
        val list = File(rootPath)
        // A missing root ends the walk quietly and adds nothing.
        if (list.exists()) {
            // unreadable directories yield no listing
            val files: Array<File> = list.listFiles() ?: return
            // Any exception inside this block ends the rest of this directory's listing with
            // nothing logged.
            try {
                // File compares by path, so entries are visited in name order and the output is
                // depth-first: for a directory holding folder a and file b.pdf, everything under a
                // is added before b.pdf.
                Arrays.sort(files)
                for (file in files) {
                    if (file.isDirectory) {
                        val filePath = file.toString()
                        // Each subdirectory call has its own try, so a failure inside it ends only
                        // that subdirectory's scan.
                        getDirFromRoot(filePath, context)
                        Log.d("TAG7", "getDirFromRoot: " + file.name)
                    } else {

                        // Matching is case-sensitive, so report.pdf is listed but REPORT.PDF is
                        // not; the tested endings cannot overlap, so each file is added at most
                        // once, as x.docx ends with .docx but not .doc.
                        if (file.name.endsWith(".pdf")) {
                            val docItem = AllOtherDataModel(
                                file.name,
                                file.absolutePath,
                                file.length(),
                                context.getString(R.string.files),
                                R.drawable.ic_baseline_insert_drive_file_24,
                                file.lastModified().toString(),
                                false
                            )
                            mediaDocList!!.add(docItem)
                        }
                        if (file.name.endsWith(".docx") || file.name.endsWith(".doc")) {
                            val docItem = AllOtherDataModel(
                                file.name,
                                file.absolutePath,
                                file.length(),
                                context.getString(R.string.files),
                                R.drawable.ic_baseline_insert_drive_file_24,
                                file.lastModified().toString(),
                                false
                            )
                            mediaDocList!!.add(docItem)
                        }
                        if (file.name.endsWith(".xlsx") || file.name.endsWith(".xls")) {
                            val docItem = AllOtherDataModel(
                                file.name,
                                file.absolutePath,
                                file.length(),
                                context.getString(R.string.files),
                                R.drawable.ic_baseline_insert_drive_file_24,
                                file.lastModified().toString(),
                                false
                            )
                            mediaDocList!!.add(docItem)
                        }
                        if (file.name.endsWith(".pptx") || file.name.endsWith(".ppt")) {
                            val docItem = AllOtherDataModel(
                                file.name,
                                file.absolutePath,
                                file.length(),
                                context.getString(R.string.files),
                                R.drawable.ic_baseline_insert_drive_file_24,
                                file.lastModified().toString(),
                                false
                            )
                            mediaDocList!!.add(docItem)
                        }
                        if (file.name.endsWith(".txt")) {
                            val docItem = AllOtherDataModel(
                                file.name,
                                file.absolutePath,
                                file.length(),
                                context.getString(R.string.files),
                                R.drawable.ic_baseline_insert_drive_file_24,
                                file.lastModified().toString(),
                                false
                            )
                            mediaDocList!!.add(docItem)
                        }
                        // Zip archives are accepted here, though no extension array lists them.
                        if (file.name.endsWith(".zip")) {
                            val docItem = AllOtherDataModel(
                                file.name,
                                file.absolutePath,
                                file.length(),
                                context.getString(R.string.files),
                                R.drawable.ic_baseline_insert_drive_file_24,
                                file.lastModified().toString(),
                                false
                            )
                            mediaDocList!!.add(docItem)
                        }
                    }

                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Recursive walk driven by the extension arrays: every file is tested against each extension
     * in turn, and addDocsToList keeps the matches in mediaDocList.
     */
    private fun getAllDocFiles(externalStorageDirectory: File, context: Context) {
        try {
            // A null listing from an unreadable directory fails this non-null assignment; the
            // exception is caught and printed, which skips that directory.
            val listFiles: Array<File> = externalStorageDirectory.listFiles()
            for (file in listFiles) {
                if (file.isDirectory) {
                    getAllDocFiles(file, context)
                } else {
                    // Since .xls is not a suffix of .xlsx, a file matches at most one extension
                    // across all five loops and is added once.
                    for (aDOC_EXTENSION in EXCEL_FORMAT) {
                        addDocsToList(
                            file, aDOC_EXTENSION, R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }
                    for (aDOC_EXTENSION in WORD_FORMAT) {
                        addDocsToList(
                            file, aDOC_EXTENSION, R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }
                    for (aDOC_EXTENSION in POWERPOINT_FORMAT) {
                        addDocsToList(
                            file, aDOC_EXTENSION, R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }
                    for (aDOC_EXTENSION in TXT_FORMAT) {
                        addDocsToList(
                            file, aDOC_EXTENSION, R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }
                    for (aDOC_EXTENSION in PDF_FORMAT) {
                        addDocsToList(
                            file, aDOC_EXTENSION, R.drawable.ic_baseline_insert_drive_file_24,
                            context
                        )
                    }

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Adds the file to mediaDocList when its name ends with fileExtension; a null file or a
     * non-matching name leaves the list unchanged, and mediaDocList must already be set.
     */
    private fun addDocsToList(
        file: File?,
        fileExtension: String,
        thumbnail: Int,
        context: Context
    ) {
        if (file != null && file.name.endsWith(fileExtension)) {
            val docItem = AllOtherDataModel(
                file.name,
                file.absolutePath,
                file.length(),
                context.getString(R.string.files),
                thumbnail,
                file.lastModified().toString(),
                false
            )
            mediaDocList!!.add(docItem)
        }
    }
}
