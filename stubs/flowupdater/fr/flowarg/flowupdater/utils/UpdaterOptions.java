// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater.utils;

public class UpdaterOptions {

    public static class UpdaterOptionsBuilder {
        public UpdaterOptions build() {
            return new UpdaterOptions();
        }
    }
}
