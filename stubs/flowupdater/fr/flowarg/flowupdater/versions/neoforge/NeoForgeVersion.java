// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater.versions.neoforge;

import fr.flowarg.flowupdater.download.json.Mod;

import java.util.List;

public class NeoForgeVersion {
    private final String neoForgeVersion;
    private final List<Mod> mods;

    NeoForgeVersion(String neoForgeVersion, List<Mod> mods) {
        this.neoForgeVersion = neoForgeVersion;
        this.mods = mods;
    }

    public String getNeoForgeVersion() {
        return this.neoForgeVersion;
    }

    public List<Mod> getMods() {
        return this.mods;
    }
}
