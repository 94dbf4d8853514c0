/*
 * onCreate fills the three fields from stored string sets and shows the saved folder. The folder
 * picker's answer is kept as KEY_SAVEPATH, with lasting read and write access. createZip saves the
 * fields, runs one HostsFetchTask with this activity as its listener, and schedules the daily
 * worker. The task reports back through the DownloadListener methods, which write the status text.
 * urlCount is set before the run starts, so each progress update can be shown against it.
 */
package nl.quasaza.adfreezip

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.hosts.DownloadListener
import app.hosts.DownloadResult
import app.hosts.HostsFetchTask
import java.util.concurrent.TimeUnit

/**
 * The settings (hosts list URLs, whitelist, extra hosts, save folder) and the Create zip button,
 * which builds hosts.zip now and schedules UpdateZipWorker to rebuild it daily.
 */
class MainActivity : Activity(), DownloadListener {

    private lateinit var urlsField: EditText
    private lateinit var whitelistField: EditText
    private lateinit var extraHostsField: EditText
    private lateinit var folderText: TextView
    private lateinit var statusText: TextView
    /**
     * Number of URLs in the last run started here; passed with every progress update to
     * formatProgress.
     */
    private var urlCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        urlsField = findViewById<EditText>(R.id.urls)!!
        whitelistField = findViewById<EditText>(R.id.whitelist)!!
        extraHostsField = findViewById<EditText>(R.id.extra_hosts)!!
        folderText = findViewById<TextView>(R.id.folder)!!
        statusText = findViewById<TextView>(R.id.status)!!

        // Each field shows its stored set one entry per line, and shows empty text when nothing is
        // stored.
        urlsField.setText(load(SharedPreferenceHelper.KEY_URLS))
        whitelistField.setText(load(SharedPreferenceHelper.KEY_WHITELIST_HOSTS))
        extraHostsField.setText(load(SharedPreferenceHelper.KEY_EXTRA_HOSTS))
        showFolder()

        findViewById<TextView>(R.id.choose_folder)!!.setOnClickListener {
            // The answer arrives in onActivityResult under REQUEST_FOLDER.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_FOLDER)
        }
        findViewById<TextView>(R.id.create_zip)!!.setOnClickListener { createZip() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Another request, a cancelled picker or a missing URI all leave the saved folder
        // unchanged.
        if (requestCode != REQUEST_FOLDER || resultCode != RESULT_OK || uri == null) return
        // Persisting the grant keeps access to the tree after restarts, so the background worker
        // can still write the zip without this screen.
        contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        SharedPreferenceHelper.setSharedPreferenceString(this, SharedPreferenceHelper.KEY_SAVEPATH, uri.toString())
        showFolder()
    }

    private fun createZip() {
        // The fields are stored before the folder check, so they are kept even when no folder is
        // set and nothing starts.
        val urls = save(urlsField, SharedPreferenceHelper.KEY_URLS)
        val whitelist = save(whitelistField, SharedPreferenceHelper.KEY_WHITELIST_HOSTS)
        val extraHosts = save(extraHostsField, SharedPreferenceHelper.KEY_EXTRA_HOSTS)
        val path = SharedPreferenceHelper.getSharedPreferenceString(this, SharedPreferenceHelper.KEY_SAVEPATH, null)
        if (path == null) {
            statusText.setText(R.string.no_folder)
            return
        }
        // Lines left blank or made only of spaces are already gone here. For example, " a \n\n b"
        // gives two URLs.
        urlCount = urls.size
        val task = HostsFetchTask(this, path, this)
        task.extraHosts = extraHosts
        // Both settings are given to the task before execute starts the run.
        task.addWhitelist(whitelist)
        task.execute(*urls)

        // The first background rebuild comes a day later, never beside the one started here.
        val request = PeriodicWorkRequest.Builder(UpdateZipWorker::class.java, 1, TimeUnit.DAYS)
            .setInitialDelay(1, TimeUnit.DAYS)
            .build()
        // KEEP leaves an already scheduled rebuild as it is. Pressing Create zip again therefore
        // adds no second job and does not restart its one-day delay.
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private fun load(key: String): String =
        SharedPreferenceHelper.getSharedPreferenceStringSet(this, key, emptySet()).joinToString("\n")

    /** Stores the field's non-blank lines as a string set and returns them. */
    private fun save(field: EditText, key: String): Array<String> {
        // lines() splits on any line break. Each line is trimmed, and empty ones are dropped.
        val lines = field.text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Storing the lines as a set drops duplicates, but the returned array still has them.
        SharedPreferenceHelper.setSharedPreferenceStringSet(this, key, lines.toSet())
        return lines.toTypedArray()
    }

    private fun showFolder() {
        // Shows the raw tree URI string, or the no-folder text while none is saved.
        folderText.text = SharedPreferenceHelper.getSharedPreferenceString(this, SharedPreferenceHelper.KEY_SAVEPATH, null)
            ?: getString(R.string.no_folder)
    }

    override fun onDownloadProgress(vararg values: Int?) {
        // The vararg is copied into an array for formatProgress. Its first value is the state.
        statusText.text = HostsFetchTask.formatProgress(arrayOf(*values), urlCount)
    }

    override fun onDownloadFinished(result: DownloadResult) {
        statusText.text = HostsFetchTask.formatResult(result)
    }

    companion object {
        /**
         * Lets onActivityResult tell the folder picker's answer from any other result.
         */
        private const val REQUEST_FOLDER = 1
        /**
         * Public so tests can look up the unique periodic work.
         */
        const val WORK_NAME = "UpdateZipWorker"
    }
}
