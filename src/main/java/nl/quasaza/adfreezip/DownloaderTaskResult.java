package nl.quasaza.adfreezip;

/**
 * Counters for one download run. downloadfailed starts as an empty array, not null.
 */
public class DownloaderTaskResult {
    public int linesprocessed = 0;
    public int linesskipped = 0;
    public int linesresultcount = 0;
    public int bytesdownloaded = 0;
    public String[] downloadfailed = {};
}
