/*
 * Runs HostsFetchTask as MainActivity does, against a loopback HTTP server and a folder of
 * FolderDocumentsProvider. It checks the counters, the zip's entries and hosts lines, the order of
 * progress states and the failure text. Each test gets its own server, because the runner makes a
 * new instance per test; the server is stopped after each test.
 */
package app.hosts

import android.app.Application
import android.net.Uri
import nl.quasaza.adfreezip.AppHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HostsFetchTaskTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * /a has a comment, a double space, a blank line and a tab separator. /b repeats
     * ads.example.com and adds ::1. /c has a trailing comment and a bare name.
     */
    private val server = AppHarness.serve(
        mapOf(
            "/a" to "# list a\n127.0.0.1 localhost\n127.0.0.1  ads.example.com\n\n0.0.0.0\tx.tracker.net\n",
            "/b" to "127.0.0.1 ads.example.com\n0.0.0.0 tracker.net\n::1 localhost\n",
            "/c" to "0.0.0.0 commented.example # a trailing comment\nbare.example\n",
        )
    )
    private val base = AppHarness.baseUrl(server)

    @After
    fun stopServer() = server.stop(0)

    /**
     * Keeps only each update's first value, the state, plus the result.
     */
    private class Listener : DownloadListener {
        val states = ArrayList<Int?>()
        var result: DownloadResult? = null
        override fun onDownloadProgress(vararg values: Int?) {
            states.add(values[0])
        }
        override fun onDownloadFinished(result: DownloadResult) {
            this.result = result
        }
    }

    /** Runs the task as the main screen does and waits for its result. */
    private fun execute(tree: Uri, urls: Array<String>, whitelist: Array<String>, extraHosts: Array<String>): DownloadResult {
        val listener = Listener()
        val task = HostsFetchTask(listener, tree.toString(), context)
        task.extraHosts = extraHosts
        task.addWhitelist(whitelist)
        task.execute(*urls)
        // Idling the main looper lets the task's queued listener calls run.
        AppHarness.idleUntil { listener.result != null }
        // State 1 comes once, then 2 for every URL (failed ones too), then 3, 4 and 5.
        assertEquals(listOf(1) + urls.map { 2 } + listOf(3, 4, 5), listener.states)
        return listener.result!!
    }

    @Test
    fun buildsTheHostsZipInTheTreeFolderAndReusesIt() {
        val (dir, tree) = AppHarness.newFolder()
        val urls = arrayOf("$base/a", "$base/b", "$base/missing")
        val result = execute(tree, urls, arrayOf("*.tracker.net"), arrayOf("extra.example.org"))

        // Eight lines read are the five lines of /a (its blank line included) plus the three of
        // /b. The 404 URL adds none.
        assertEquals(8, result.linesReadCount)
        assertEquals(3, result.linesSkippedCount)
        assertEquals(3, result.linesResultCount)
        assertEquals(listOf("$base/missing"), result.downloadFailed.toList())
        val zip = File(dir, "hosts.zip")
        val entries = AppHarness.entries(zip)
        assertEquals(
            listOf("hosts", "META-INF/com/google/android/updater-script", "META-INF/com/google/android/update-binary"),
            entries.keys.toList()
        )
        assertEquals(
            setOf("127.0.0.1\tlocalhost", "::1\tlocalhost", "0.0.0.0\tads.example.com", "0.0.0.0\ttracker.net", "0.0.0.0\textra.example.org"),
            AppHarness.hostsIn(zip)
        )
        // The hosts text is ASCII, so its length in characters is its size.
        assertEquals(result.outputSize, entries.getValue("hosts").length.toLong())
        val binary = entries.getValue("META-INF/com/google/android/update-binary")
        assertTrue(binary.contains("(version 1.6.1)"))
        assertFalse(binary.contains("PLACEHOLDER"))
        val script = File(dir, "update-binary").apply { writeText(binary) }
        // sh -n only parses the filled-in script, so any syntax error fails here. This step needs
        // sh on the machine.
        assertEquals(0, ProcessBuilder("sh", "-n", script.path).start().waitFor())
        script.delete()
        assertTrue(HostsFetchTask.formatResult(result).endsWith("\nDownload failed: $base/missing"))

        // FolderDocumentsProvider refuses to create a name that already exists. This run with the
        // same folder therefore passes only if the existing zip is found and rewritten.
        execute(tree, arrayOf("$base/b"), arrayOf(), arrayOf())
        assertEquals(listOf("hosts.zip"), dir.list()!!.toList())
        // The zip now holds only this run's hosts: the extra host is gone, and tracker.net stays
        // with no whitelist.
        assertEquals(setOf("127.0.0.1\tlocalhost", "::1\tlocalhost", "0.0.0.0\tads.example.com", "0.0.0.0\ttracker.net"), AppHarness.hostsIn(zip))
    }

    @Test
    fun dropsTrailingCommentsPointsBareNamesAtZeroMatchesWildcardsWholeAndListsEveryFailedUrl() {
        val (dir, tree) = AppHarness.newFolder()
        val urls = arrayOf("$base/c", "$base/b", "$base/gone", "$base/lost")
        // A pattern must match the whole name: "ads.*.co" spares ads.example.com, while "*.net"
        // drops tracker.net.
        val result = execute(tree, urls, arrayOf("ads.*.co", "*.net"), arrayOf())

        assertEquals(
            setOf("127.0.0.1\tlocalhost", "::1\tlocalhost", "0.0.0.0\tcommented.example", "0.0.0.0\tbare.example", "0.0.0.0\tads.example.com"),
            AppHarness.hostsIn(File(dir, "hosts.zip"))
        )
        // Several failures are listed as bullets, one per line, unlike the one-URL form.
        assertTrue(
            HostsFetchTask.formatResult(result)
                .endsWith("\nSome downloads failed:\n\u2022 $base/gone\n\u2022 $base/lost\n")
        )
    }

    @Test
    fun endsWithNoResultWhenTheZipCannotBeWritten() {
        val (dir, tree) = AppHarness.newFolder()
        // A directory under the zip's name makes writing the zip fail.
        File(dir, "hosts.zip").mkdir()
        val listener = Listener()
        val task = HostsFetchTask(listener, tree.toString(), context)
        task.execute("$base/b")
        // get waits up to 30 s for the background work and gives null when the zip was not
        // written. The looper is then idled once for the queued calls.
        assertNull(task.get(30, TimeUnit.SECONDS))
        AppHarness.idleUntil { true }
        // The run stops after state 4, and onDownloadFinished is never called.
        assertEquals(listOf(1, 2, 3, 4), listener.states)
        assertNull(listener.result)
    }
}
