/*
 * Tests call startWorkManager before anything touches WorkManager and stopWorkManager after, so
 * each test starts on fresh singletons. newFolder gives every test its own directory behind the
 * storage provider. serve and baseUrl stand up the lists the task downloads. idleUntil is the one
 * way tests wait, because callbacks run only when the main looper is idled. createZip, entries and
 * hostsIn drive the screen and read the result.
 */
package nl.quasaza.adfreezip

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.widget.TextView
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.FolderDocumentsProvider
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.zip.ZipFile

/** What Android and the device do around the app: its providers, its looper, hosts lists served on loopback. */
object AppHarness {
    /**
     * Tree URIs carry this authority, so DocumentsContract calls on them reach the provider
     * registered under it.
     */
    private const val AUTHORITY = "stubs.folder"

    /** Registers the stub storage provider; returns a new empty folder and its tree URI. */
    fun newFolder(): Pair<File, Uri> {
        Robolectric.buildContentProvider(FolderDocumentsProvider::class.java).create(AUTHORITY)
        val dir = Files.createTempDirectory("tree").toFile()
        // The tree's document id is the directory's path, which the provider turns back into a
        // File.
        return dir to DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.path)
    }

    /** What Android does when the process starts: creates the declared provider that initializes WorkManager. */
    fun startWorkManager() {
        // Must run before WorkManager.getInstance, which fails while WorkManager is not
        // initialized.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
    }

    fun stopWorkManager() {
        // Closes the previous instance's database before its singletons are dropped.
        WorkManagerImpl.getInstance()?.workDatabase?.close()
        WorkManagerImpl.setDelegate(null)
        // So that the next test's start initializes anew, on that test's application.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Without this, AppInitializer would still count WorkManager as initialized and skip it at
        // the next start.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [done] holds; fails after [seconds]. */
    fun idleUntil(seconds: Int = 30, done: () -> Boolean) {
        // Computed as Long milliseconds. For example, 600 seconds ends 600000 ms from now.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            // Runs every task due on the paused main looper. done is checked after each pass, so
            // work posted later by background threads is caught on a later pass.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // Throws IllegalStateException, failing the test, once the deadline has passed.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Serves each text under its path on loopback; any other path answers 404. */
    fun serve(lists: Map<String, String>): HttpServer {
        // Port 0 takes any free port. A backlog of 0 uses the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = lists[exchange.requestURI.path]?.toByteArray()
            // A length of -1 sends the 404 with no body; a 200 gets the exact byte count.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { it.write(body ?: ByteArray(0)) }
        }
        server.start()
        return server
    }

    fun baseUrl(server: HttpServer) = "http://${server.address.hostString}:${server.address.port}"

    /** On the main screen: types the fields, answers the folder picker with [tree], presses Create zip. */
    fun createZip(activity: MainActivity, tree: Uri, urls: String, whitelist: String, extraHosts: String) {
        activity.findViewById<TextView>(R.id.urls)!!.text = urls
        activity.findViewById<TextView>(R.id.whitelist)!!.text = whitelist
        activity.findViewById<TextView>(R.id.extra_hosts)!!.text = extraHosts
        // The picker is only recorded, not shown. receiveResult then delivers the recorded request
        // to onActivityResult as if the user had chosen tree.
        activity.findViewById<TextView>(R.id.choose_folder)!!.performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(tree))
        activity.findViewById<TextView>(R.id.create_zip)!!.performClick()
    }

    /** The lines of the zip's hosts file. */
    fun hostsIn(zip: File) = entries(zip).getValue("hosts").lines().filter { it.isNotEmpty() }.toSet()

    /** The zip's entries, each with its text. */
    fun entries(zip: File): Map<String, String> = ZipFile(zip).use { z ->
        z.entries().toList().associate { it.name to z.getInputStream(it).readBytes().decodeToString() }
    }
}
