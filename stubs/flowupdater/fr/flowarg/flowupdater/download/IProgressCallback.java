// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater.download;

import java.nio.file.Path;

public interface IProgressCallback {
    void step(Step step);

    void update(DownloadList.DownloadInfo info);

    void onFileDownloaded(Path path);
}
