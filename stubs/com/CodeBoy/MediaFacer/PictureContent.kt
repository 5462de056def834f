// Stand-in for MediaFacer's picture item (not served): one row of the MediaStore images table.
package com.CodeBoy.MediaFacer

class PictureContent(
    val picturName: String,
    val picturePath: String,
    val pictureSize: Long,
    val date_modified: Long
)
