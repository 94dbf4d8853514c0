/*
 * Filled by the fetch task, passed to onDownloadFinished and turned into status text by
 * HostsFetchTask.formatResult.
 */
package app.hosts;

/**
 * Counters for one download run. downloadFailed starts as an empty array, not null.
 */
public class DownloadResult {
    public int linesReadCount = 0;
    public int linesSkippedCount = 0;
    public int linesResultCount = 0;
    public int bytesProcessed = 0;
    public long outputSize = 0;
    public String[] downloadFailed = {};
}
