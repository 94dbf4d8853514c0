/*
 * Implemented by MainActivity and the tests, which show or record these calls.
 */
package app.hosts

/**
 * Receives a HostsFetchTask's progress values (state first, see formatProgress) and its result.
 */
interface DownloadListener {
    fun onDownloadProgress(vararg values: Int?)
    fun onDownloadFinished(result: DownloadResult)
}
