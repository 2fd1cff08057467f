// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater.versions.neoforge;

import fr.flowarg.flowupdater.download.json.Mod;

import java.util.List;

public class NeoForgeVersionBuilder {
    private String neoForgeVersion;
    private List<Mod> mods = List.of();

    public NeoForgeVersionBuilder withNeoForgeVersion(String neoForgeVersion) {
        this.neoForgeVersion = neoForgeVersion;
        return this;
    }

    public NeoForgeVersionBuilder withMods(List<Mod> mods) {
        this.mods = mods;
        return this;
    }

    public NeoForgeVersion build() {
        return new NeoForgeVersion(this.neoForgeVersion, this.mods);
    }
}
