/*
 * Downloads hosts-format block lists on a background task, merges them into one deduplicated set
 * and writes that set as a hosts file in the app cache directory. It then packs that file into
 * hosts.zip under savepath, together with two updater entries taken from string resources.
 * doInBackground fixes the order: it seeds the set, downloads each URL, runs writeHosts, then runs
 * createzip, which reads the file writeHosts just wrote. Progress goes out through publishProgress
 * as a STATE_ code plus optional numbers, and the final counts go to parent.notifyReady.
 * setExtraHosts and setWhitelistHosts only take effect if called before the task runs, since
 * doInBackground reads their results.
 */
package nl.quasaza.adfreezip

import android.os.AsyncTask
import android.util.Log

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.URL
import java.nio.charset.Charset
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * parent receives progress and the result on the UI thread, and savepath is the directory that
 * receives hosts.zip.
 */
class Downloader(private var parent: MainActivity, private var savepath: String) : AsyncTask<String, Int, DownloaderTaskResult>() {
    /**
     * The set collapses identical normalized lines, so a host listed by several sources is kept
     * once. Iteration order is unspecified, so the written file does not follow source order.
     */
    private val hosts = HashSet<String>(10000)
    private var tempdir = parent.cacheDir
    private var extrahosts: Array<String>? = null
    private val whitelisthostsRegexes = ArrayList<Regex>()

    private var linesProcessed = 0
    private var linesSkipped = 0
    private var urlstep = 0
    private val failedUrls = ArrayList<String>()
    /**
     * Adds up the byte length of each line in the reader's encoding; line terminators are not
     * counted.
     */
    private var bytesDownloaded = 0

    private fun addExtraHostsToList() {
        if (extrahosts == null) {
            return
        }
        for (eh in extrahosts!!.indices) {
            Log.d("extrahosts", "adding -" + extrahosts!![eh] + "-")
            hosts.add("0.0.0.0\t" + extrahosts!![eh])
        }
    }

    private fun createzip() {
        // Reads the file writeHosts produced, so this must run after writeHosts.
        val hostsfile = File(File(tempdir, "hosts").toString())
        val zipfile = File(savepath, "hosts.zip")
        if (zipfile.exists()) {
            zipfile.delete()
        }
        try {
            val fos = FileOutputStream(zipfile.toString())
            val zos = ZipOutputStream(BufferedOutputStream(fos))
            val inputstream = FileInputStream(hostsfile)
            val origin = BufferedInputStream(inputstream, 1024)
            var entry = ZipEntry("hosts")
            zos.putNextEntry(entry)
            var count: Int
            val data = ByteArray(1024)
            // read returns -1 at end of stream, so the loop copies 1024-byte chunks until the
            // source is exhausted.
            while (origin.read(data, 0, 1024).also { count = it } >= 0) {
                zos.write(data, 0, count)
            }
            origin.close()
            // The two remaining entries sit at the paths Android recovery reads from an update
            // package.
            entry = ZipEntry("META-INF/com/google/android/updater-script")
            zos.putNextEntry(entry)
            val updaterscript = parent.getString(R.string.updaterscript)
            zos.write(updaterscript.toByteArray())
            entry = ZipEntry("META-INF/com/google/android/update-binary")
            zos.putNextEntry(entry)
            val updaterbinary = parent.getString(R.string.updaterbinary)
            zos.write(Base64Decode.decode(updaterbinary).toByteArray())
            zos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun download(url: String) {
        try {
            val uri = URL(url)
            val isr = InputStreamReader(uri.openStream())
            val bufferedReader = BufferedReader(isr)

            var lineread : String?
            while (bufferedReader.readLine().also { lineread = it } != null) {
                linesProcessed++
                bytesDownloaded += lineread!!.toByteArray(Charset.forName(isr.encoding)).size;

                // Strips leading and trailing spaces and control characters (every char up to '
                // ').
                var line = lineread!!.trim { it <= ' ' }
                // skip comments and empty lines
                if (!line.startsWith("#") && line != "") {
                    // use tabs instead of spaces
                    line = line.replace(Regex(" "), "\t");
                    // remove duplicate tabs if they exist
                    line = line.replace(Regex("\t+"), "\t");
                    // Use 0.0.0.0 instead of 127.0.0.1
                    line = line.replace("127.0.0.1", "0.0.0.0")
                    val parts = line.split("\t")
                    // Only the last column is checked against the whitelist and the localhost
                    // test.
                    if (isWhitelisted(parts.last())) {
                        Log.d("Whitelisted, skipping", parts.last())
                        linesSkipped++
                    } else if (parts.last().lowercase().trim() != "localhost") {
                        // If the last value is not localhost, add to hashset,
                        // always pointing the listed names at 0.0.0.0
                        val entry = if (parts.size > 1) {
                            "0.0.0.0\t" + parts.drop(1).joinToString("\t")
                        } else {
                            "0.0.0.0\t" + line
                        }
                        hosts.add(entry)
                    } else {
                        Log.d("Localhost, skipping", parts.last())
                        linesSkipped++
                    }
                }
                // linesProcessed is never reset, so this fires every 1000 lines counted across all
                // URLs, not per URL.
                if (linesProcessed % 1000 == 0) {
                    updateDownloadingState()
                }
            }
            bufferedReader.close()
            Log.d("Download", hosts.size.toString() + " hosts.")
            Log.d("Download", linesProcessed.toString() + " lines processed")
            Log.d("Download", "of which are " + linesSkipped.toString() + " lines skipped.")
        } catch (e: Exception) {
            failedUrls.add(url)
            Log.d("Exception", e.toString())
        }

    }

    /**
     * Returns true at the first regex that matches the whole name.
     */
    private fun isWhitelisted(url: String) : Boolean {
        for (wlh in whitelisthostsRegexes.listIterator()) {
            if (wlh.matches(url)) {
                return true
            }
        }
        return false
    }

    private fun updateDownloadingState() {
        // Subtracting 2 leaves out the two localhost defaults seeded in doInBackground.
        publishProgress(STATE_DOWNLOADING, urlstep, hosts.size - 2)
    }

    private fun writeHosts(): Boolean {
        val hostsfile = File(tempdir, "hosts")
        Log.d("writeHosts", "Writing to " + hostsfile.toString())
        if (hostsfile.exists()) {
            hostsfile.delete()
        }
        try {
            val fos = FileOutputStream(hostsfile)
            // Writes one entry per line, each ending in "\n".
            for (h in hosts) {
                    val towrite = h + "\n"
                    fos.write(towrite.toByteArray())
            }
            fos.close()
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun doInBackground(vararg urls: String): DownloaderTaskResult {
        val result = DownloaderTaskResult()

        // Set defaults
        publishProgress(STATE_INIT)
        // Starts from exactly the two localhost entries; every "hosts.size - 2" count relies on
        // them.
        hosts.clear()
        hosts.add("127.0.0.1\tlocalhost")
        // IPv6 default
        hosts.add("::1\tlocalhost")
        this.addExtraHostsToList()
        // parse each url
        for ((index, url) in urls.withIndex()) {
            urlstep = index
            updateDownloadingState()
            Log.d("Fetch", url)
            download(url)
        }

        // write the hosts file
        publishProgress(STATE_PROCESSING, hosts.size - 2)
        writeHosts()

        // write the zip file
        publishProgress(STATE_WRITINGZIP)
        createzip()

        // done, add values to result and return
        publishProgress(STATE_DONE)

        result.linesskipped = linesSkipped
        result.linesprocessed = linesProcessed
        // This count includes extra hosts but leaves out the two defaults.
        result.linesresultcount = hosts.size - 2
        result.downloadfailed = failedUrls.toTypedArray()
        result.bytesdownloaded = bytesDownloaded

        return result
    }

    override fun onPostExecute(result: DownloaderTaskResult) {
        parent.notifyReady(result)
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // Values are passed on unchanged: first the STATE_ code, then any step or count.
        parent.stepUpdate(*values)
    }

    fun setExtraHosts(extrahosts: Array<String>) {
        this.extrahosts = extrahosts
    }

    fun setWhitelistHosts(whitelisthosts: Array<String>) {
        for (host in whitelisthosts) {
            // quote the host literally, letting '*' match anything
            var whitelistedhostasregex = "\\Q" + host + "\\E";
                whitelistedhostasregex = whitelistedhostasregex.replace("*","\\E" + ".*" + "\\Q")
            whitelisthostsRegexes.add(Regex(whitelistedhostasregex, RegexOption.IGNORE_CASE))
        }
    }

    companion object {
        /**
         * These codes are always the first value passed to publishProgress.
         */
        const val STATE_INIT = 1
        const val STATE_DOWNLOADING = 2
        const val STATE_PROCESSING = 3
        const val STATE_WRITINGZIP = 4
        const val STATE_DONE = 5
    }
}
