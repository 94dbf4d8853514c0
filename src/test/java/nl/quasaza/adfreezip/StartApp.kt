/*
 * Follows the same path as MainActivityTest, but takes its settings from system properties and
 * prints what it made instead of asserting.
 */
package nl.quasaza.adfreezip

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The app's start, with Robolectric as the Android host (not one of the tests: its name keeps it
 * out of `mvn test`). Run it as
 *   mvn -B test -Dtest=StartApp [-Durls=URL,URL] [-Dwhitelist=PATTERN,PATTERN] [-Dextrahosts=HOST,HOST]
 * Without -Durls it serves an example hosts list on this machine. It opens MainActivity, answers
 * the folder picker with a folder of the stub storage provider, fills in the fields, presses
 * Create zip and prints the status and the zip that landed in the folder.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // Started first so createZip can schedule its work.
        AppHarness.startWorkManager()
        val server = AppHarness.serve(mapOf("/hosts.txt" to "# example list\n127.0.0.1 localhost\n127.0.0.1 ads.example.com\n0.0.0.0 x.tracker.example.net # tracker\n"))
        // Commas become line breaks, so -Durls=A,B fills two lines of the field.
        val setting = { key: String, default: String -> System.getProperty(key, default).replace(",", "\n") }
        val (dir, tree) = AppHarness.newFolder()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppHarness.createZip(
            activity, tree, setting("urls", AppHarness.baseUrl(server) + "/hosts.txt"),
            setting("whitelist", "*.tracker.example.net"), setting("extrahosts", "extra.example.org")
        )

        val status = activity.findViewById<TextView>(R.id.status)!!
        // Allows up to ten minutes for real, large lists.
        AppHarness.idleUntil(600) { status.text.contains("lines read") }
        println("Status:\n${status.text}\n")
        val zip = File(dir, "hosts.zip")
        val entries = AppHarness.entries(zip)
        println("$zip:")
        entries.forEach { (name, text) -> println("  $name (${text.length} bytes)") }
        println("hosts, first lines:")
        // Prints at most ten lines of the hosts file.
        entries.getValue("hosts").lines().take(10).forEach { println("  $it") }
        server.stop(0)
        AppHarness.stopWorkManager()
    }
}
