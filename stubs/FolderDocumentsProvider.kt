/*
 * Stand-in for the device's storage provider that the system folder picker hands out a tree of
 * (Storage Access Framework). Robolectric has none, so the tests and the start register this one:
 * a documents provider backed by a plain directory, where a document's id is its file's path.
 * It answers the DocumentsContract calls that DocumentFile and HostsFetchTask make: child and
 * document queries, create, open for writing. It is a plain ContentProvider because Robolectric's
 * ContentResolver hands queries on in the pre-Android-O form, which DocumentsProvider refuses.
 * Not part of the app.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class FolderDocumentsProvider : ContentProvider() {

    override fun onCreate() = true

    /** A document's row, or with a .../children URI one row for each file in the folder. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val cursor = MatrixCursor(
            projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED)
        )
        val file = File(DocumentsContract.getDocumentId(uri))
        val files = if (uri.lastPathSegment == "children") file.listFiles().orEmpty().toList() else listOf(file)
        for (f in files) {
            cursor.newRow()
                .add(Document.COLUMN_DOCUMENT_ID, f.path)
                .add(Document.COLUMN_DISPLAY_NAME, f.name)
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else "application/zip")
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
        }
        return cursor
    }

    /** DocumentsContract.createDocument: a new empty file; a name already there is refused. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        check(method == "android:createDocument") { "unsupported: $method" }
        val parent = extras!!.getParcelable("uri", Uri::class.java)!!
        val file = File(DocumentsContract.getDocumentId(parent), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
        // An existing name throws in this stub, whereas Android's external storage provider
        // creates the document under a new unique name.
        check(file.createNewFile()) { "$file exists" }
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, file.path)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    /**
     * Gives null for every URI, unlike a DocumentsProvider, which answers with the document's MIME
     * type.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
