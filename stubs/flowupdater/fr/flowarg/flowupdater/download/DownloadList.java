// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater.download;

/**
 * The files of one step, counted in bytes.
 */
public class DownloadList {

    public static class DownloadInfo {
        private final long totalToDownloadBytes;
        private long downloadedBytes;

        public DownloadInfo(long totalToDownloadBytes) {
            this.totalToDownloadBytes = totalToDownloadBytes;
        }

        public void addDownloadedBytes(long bytes) {
            this.downloadedBytes += bytes;
        }

        public long getDownloadedBytes() {
            return this.downloadedBytes;
        }

        public long getTotalToDownloadBytes() {
            return this.totalToDownloadBytes;
        }
    }
}
