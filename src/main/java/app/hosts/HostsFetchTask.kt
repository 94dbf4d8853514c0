package app.hosts

import android.content.ContentResolver
import android.content.Context
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.provider.DocumentsContract
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import nl.quasaza.adfreezip.R
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.URL
import java.nio.charset.Charset
import java.text.DateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class HostsFetchTask(
    parent: DownloadListener,
    savepath: String,
    context: Context
) : AsyncTask<String, Int, DownloadResult>() {

    private var listener: DownloadListener
    private var saveUri: String
    private var context: Context
    /**
     * Identical normalized lines collapse to one entry. Only exact text duplicates merge, so the
     * same domain with a different address prefix is kept twice.
     */
    private val hosts: HashSet<String> = HashSet(100000)
    private val whitelist = ArrayList<Regex>()
    private var linesRead = 0
    private var skippedCount = 0
    private var byteCount = 0
    private val failedUrls: ArrayList<String> = ArrayList()
    var extraHosts: Array<String>? = null
    private val cacheDir: File
    private var urlIndex = 0
    private lateinit var result: DownloadResult

    private fun readRawTextFile(res: Resources, id: Int): String {
        val inputStream = res.openRawResource(id)
        return inputStream.bufferedReader().use { it.readText() }
    }

    fun fetchHosts(vararg urls: String): DownloadResult? {
        result = DownloadResult()
        // state 1: init
        publishProgress(1)
        hosts.clear()

        // These two seeded lines are why every reported count subtracts 2. Any extra hosts added
        // below are still counted in that total.
        hosts.add("127.0.0.1" + "\t" + "localhost")
        hosts.add("::1" + "\t" + "localhost")

        extraHosts?.let { extrahosts ->
            for (host in extrahosts) {
                Log.d("extrahosts", "adding -$host-")
                hosts.add("0.0.0.0\t$host")
            }
        }
        if (isCancelled) return null

        // Download hosts
        for ((index, url) in urls.withIndex()) {
            if (isCancelled) return null
            urlIndex = index
            publishDownloadProgress()
            Log.d("Fetch", url)
            try {
                val stream = URL(url).openStream()
                val inReader = InputStreamReader(stream)
                val reader = BufferedReader(inReader)
                var line: String?
                val locale = Locale.getDefault()
                while (reader.readLine().also { line = it } != null) {
                    linesRead++
                    byteCount += line!!.toByteArray(Charset.forName(inReader.encoding)).size
                    // Strips spaces and every control character at or below U+0020, not only
                    // whitespace.
                    line = line!!.trim { it <= ' ' }

                    // Whole-line comments and blank lines are dropped here, but they still count
                    // toward linesRead.
                    if (!line!!.startsWith("#") && !line!!.isEmpty()) {

                        // checking and removing trailing comments
                        val commentIndex = line!!.indexOf('#')
                        if (commentIndex != -1) {
                            Log.d("Detected comment! Old:", line!!)
                            line = line!!.substring(0, commentIndex).trim()
                            Log.d("Detected comment! New:", line!!)
                        }

                        /*
                        E.g.
                        127.0.0.1 VeRy.BaD.DoMaIn        --> 0.0.0.0\tVeRy.BaD.DoMaIn
                        0.0.0.0 \t\t  VeRy.BaD.DoMaIn     --> 0.0.0.0\tVeRy.BaD.DoMaIn
                        VeRy.BaD.DoMaIn                  --> 0.0.0.0\tVeRy.BaD.DoMaIn
                         */
                        // the idea here is that we can
                        // not worry about whatever appears to be the 'format'
                        // of the host line
                        // so first, replace all spaces with tabs
                        line = line!!.replace(" ", "\t")
                        // now replace all multi-tabs with tabs
                        line = line!!.replace("\t+".toRegex(), "\t")
                        // now replace 127.0.0.1 with 0.0.0.0
                        line = line!!.replace("127.0.0.1", "0.0.0.0")
                        // split on tabs; the last element should be the domain
                        val splitline: List<String> = line!!.split("\t")

                        // check whitelist
                        var whitelisted = false
                        for (i in whitelist.indices) {
                            // Regex.matches needs the whole domain to match. "*.ads.net" matches
                            // "x.ads.net" but not "ads.net" itself.
                            if (whitelist[i].matches(splitline.last())) {
                                whitelisted = true
                                break
                            }
                        }

                        // if whitelisted ...
                        if (whitelisted) {
                            Log.d("Whitelisted, skipping", splitline.last())
                            skippedCount++
                        } else {

                            // if it is a localhost entry, skip, else add it
                            // because it already exists or we do not want
                            // add the Localhost entry for 127.0.0.1 twice
                            if (splitline.last().lowercase(locale).trim() != "localhost") {
                                hosts.add(if (splitline.size > 1) line!! else "0.0.0.0\t$line")
                            } else {
                                Log.d("Localhost, skipping", splitline.last())
                                skippedCount++
                            }
                        }
                    }
                    // Progress is published every 1000 lines across all URLs, not per URL. A break
                    // leaves only this URL's loop; the check at the top of the next iteration, or
                    // the one after the last URL, returns null.
                    if (linesRead % 1000 == 0) {
                        publishDownloadProgress()
                        if (isCancelled) break
                    }
                }

                reader.close()
                Log.d("Download", hosts.size.toString() + " hosts.")
                Log.d("Download", "$linesRead lines processed")
                Log.d("Download", "of which are $skippedCount lines skipped.")
            } catch (e: Exception) {
                // Lines added before the failure stay in the set, so a partly read URL still
                // contributes hosts.
                failedUrls.add(url)
                Log.d("Exception", e.toString())
            }
        }
        if (isCancelled) return null
        // state 3: processing
        publishProgress(3, hosts.size - 2)

        // Write hosts file to cache
        val hostsFile = File(cacheDir, "hosts")
        Log.d("writeHosts", "Writing to $hostsFile")
        if (hostsFile.exists()) hostsFile.delete()
        // If writing fails, no zip is made from the missing or partial file and the task ends
        // with no result.
        var size: Long = -1
        try {
            val stream = FileOutputStream(hostsFile)
            // HashSet order is unspecified, so the file's line order is arbitrary and the
            // localhost lines need not come first.
            for (host in hosts) {
                stream.write((host + "\n").toByteArray())
            }
            stream.close()
            // Obtain hosts file size
            size = File(cacheDir, "hosts").length()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        result.outputSize = size
        // state 4: writing zip
        publishProgress(4)

        val dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM, DateFormat.SHORT
        )
        val date = Date()
        val datestr = dateFormat.format(date)

        // Write the zip to the SAF folder
        val docuri = Uri.parse(saveUri)
        // Without a usable tree URI nothing is zipped, and the task ends with no result.
        val doc = DocumentFile.fromTreeUri(context, docuri)
        if (doc == null) {
            return null
        }
        val resolver: ContentResolver = context.contentResolver
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            doc.uri,
            DocumentsContract.getDocumentId(doc.uri)
        )

        // Read the children's Uris into a list
        val childUris: ArrayList<Uri> = ArrayList()
        try {
            resolver.query(
                childrenUri,
                arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID),
                null, null, null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val docId = cursor.getString(0)
                    val uri: Uri = DocumentsContract.buildDocumentUriUsingTree(
                        doc.uri,
                        docId
                    )
                    childUris.add(uri)
                }
            }
        } catch (e: Exception) {
            Log.w("DocumentFile", "Failed query: $e")
        }

        // convert to DocumentFiles
        val childDocs = ArrayList<DocumentFile>()
        // Each child URI is assumed to yield a DocumentFile.
        for (childUri in childUris) childDocs.add(DocumentFile.fromSingleUri(context, childUri)!!)
        var found = false

        // check if it exists first
        var entry: DocumentFile? = null
        for (thisDoc in childDocs) {
            // The first child named hosts.zip is reused and any later duplicates are ignored.
            if (thisDoc.name == "hosts.zip" && !found) {
                found = true
                entry = thisDoc
            }
        }

        // we tried above to find a hosts.zip
        // if we could not, then make a new one
        if (!found) entry = doc.createFile("application/zip", "hosts.zip")

        // if it's still null, the zip is not written and the task ends with no result
        if (entry != null) {
            try {
                // write hosts file to existing entry.uri
                val fdw = resolver.openFileDescriptor(entry.uri, "wt")
                fdw?.use {
                    FileOutputStream(it.fileDescriptor).use { fos ->
                        val origin = BufferedInputStream(FileInputStream(hostsFile), 1024)
                        // Entry order in the zip is hosts, then updater-script, then
                        // update-binary.
                        val zos = ZipOutputStream(fos)
                        val entryhosts = ZipEntry("hosts")
                        zos.putNextEntry(entryhosts)
                        origin.copyTo(zos, 1024)
                        origin.close()

                        // read updater script
                        val updaterScript = readRawTextFile(
                            context.resources,
                            R.raw.updater_script
                        )
                        val updaterEntry = ZipEntry("META-INF/com/google/android/updater-script")
                        zos.putNextEntry(updaterEntry)
                        zos.write(updaterScript.toByteArray(charset("UTF-8")))
                        val updBinEntry = ZipEntry("META-INF/com/google/android/update-binary")
                        // putNextEntry closes the previous entry, so no closeEntry calls are
                        // needed.
                        zos.putNextEntry(updBinEntry)

                        // read update binary
                        var updaterBinary = readRawTextFile(
                            context.resources,
                            R.raw.update_binary
                        )
                        // Inserts the build timestamp, formatted in the default locale.
                        updaterBinary = updaterBinary.replace("DATE_PLACEHOLDER", datestr)
                        updaterBinary = updaterBinary.replace("VERSION_PLACEHOLDER", "1.6.1")
                        // remove all '\r' carriage returns
                        updaterBinary = updaterBinary.replace("\r", "")
                        zos.write(updaterBinary.toByteArray(charset("UTF-8")))
                        // This must run before fos is closed so the zip's central directory is
                        // written to the descriptor.
                        zos.close()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        } else {
            return null
        }
        // state 5: done
        publishProgress(5)
        result.linesSkippedCount = skippedCount
        result.linesReadCount = linesRead
        // The two seeded localhost lines are excluded, while extra hosts are still included.
        result.linesResultCount = hosts.size - 2
        result.downloadFailed = failedUrls.toTypedArray()
        result.bytesProcessed = byteCount
        return result
    }

    override fun doInBackground(vararg urls: String): DownloadResult? {
        return fetchHosts(*urls)
    }

    override fun onPostExecute(result: DownloadResult?) {
        // A null result means no zip was written; a cancelled task never gets here.
        if (result != null) listener.onDownloadFinished(result)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        listener.onDownloadProgress(*values)
    }

    /**
     * Adds hosts/patterns that are never written to the hosts file;
     * '*' acts as a wildcard.
     * @param whitelisthosts  String hosts to add to whitelist
     */
    fun addWhitelist(whitelisthosts: Array<String>) {
        for (host in whitelisthosts) {
            // so we can match without worrying about 'special' chars
            val quoted = "\\Q$host\\E"
            // and then handle wildcards
            val replaced = quoted.replace("*", "\\E.*\\Q")
            whitelist.add(Regex(replaced, RegexOption.IGNORE_CASE))
        }
    }

    /**
     * Publish download progress
     */
    private fun publishDownloadProgress() {
        // state 2: downloading
        publishProgress(2, urlIndex, (hosts.size - 2))
    }

    companion object {
        /**
         * Set by each task's init. formatResult and formatProgress throw if no task has been
         * constructed yet.
         */
        private lateinit var appContext: Context

        fun formatResult(result: DownloadResult): String {
            // Integer division in KB, for example 2,048,000 bytes gives 2000.
            val totalBytes = (result.outputSize / 1024).toInt()
            val processedBytes = result.bytesProcessed / 1024

            var message: String = appContext.getString(
                R.string.download_result,
                processedBytes, result.linesReadCount, result.linesSkippedCount, totalBytes, result.linesResultCount
            )
            if (result.downloadFailed.size == 1) {
                message = message +
                        "\n" + appContext.getString(
                    R.string.download_failed,
                    result.downloadFailed[0]
                )
            } else if (result.downloadFailed.isNotEmpty()) {
                message = (message +
                        "\n" + appContext.getString(R.string.some_errors) + "\n")
                for (url in result.downloadFailed) {
                    message += "\u2022 $url\n"
                }
            }
            return message
        }

        fun formatProgress(values: Array<Int?>, urlCount: Int): String {
            // values[0] is the state from 1 to 5. In state 2, values[1] is the zero-based URL
            // index and values[2] the host count. In state 3, values[1] is the host count.
            when (values[0]) {
                1 -> return appContext
                    .getString(R.string.state_init)

                5 -> return appContext
                    .getString(R.string.state_done)

                2 -> return appContext.getString(
                    R.string.state_downloading, values[1], urlCount, values[2]
                )

                3 -> return appContext.
                getString(R.string.state_processing, values[1])

                4 -> return appContext
                    .getString(R.string.state_writing_zip)

                else -> return ""
            }
        }
    }

    init {
        listener = parent
        saveUri = savepath
        this.context = context
        appContext = context
        cacheDir = context.cacheDir
    }
}
