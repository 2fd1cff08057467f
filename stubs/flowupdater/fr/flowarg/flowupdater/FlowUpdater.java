// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.flowarg.flowlogger.ILogger;
import fr.flowarg.flowupdater.download.DownloadList;
import fr.flowarg.flowupdater.download.IProgressCallback;
import fr.flowarg.flowupdater.download.Step;
import fr.flowarg.flowupdater.download.json.Mod;
import fr.flowarg.flowupdater.utils.UpdaterOptions;
import fr.flowarg.flowupdater.versions.VanillaVersion;
import fr.flowarg.flowupdater.versions.neoforge.NeoForgeVersion;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Installs into a folder what OpenLauncherLib's NoFramework reads with GameFolder.FLOW_UPDATER:
 * the vanilla version's JSON, client.jar, libraries/ and assets/, NeoForge's version JSON with its
 * libraries, and the mods in mods/.
 */
public class FlowUpdater {
    private static final String VERSION_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json";
    private static final String ASSETS_URL = "https://resources.download.minecraft.net/";
    private static final String NEOFORGE_MAVEN = "https://maven.neoforged.net/releases/net/neoforged/neoforge/";

    private final VanillaVersion vanillaVersion;
    private final NeoForgeVersion modLoaderVersion;
    private final ILogger logger;
    private final IProgressCallback callback;
    /**
     * Nothing is checked here, so a builder missing the vanilla version, mod loader, logger or
     * callback still builds and fails with NullPointerException in update. FlowUpdater's own
     * builder rejects a missing vanilla version and supplies a default logger and callback.
     */
    private FlowUpdater(FlowUpdaterBuilder builder) {
        this.vanillaVersion = builder.vanillaVersion;
        this.modLoaderVersion = builder.modLoaderVersion;
        this.logger = builder.logger;
        this.callback = builder.callback;
    }

    public VanillaVersion getVanillaVersion() {
        return this.vanillaVersion;
    }

    public void update(Path dir) throws Exception {
        final String version = this.vanillaVersion.getName();
        this.step(Step.READ);
        final JsonObject manifest = readJson(new URL(VERSION_MANIFEST).openStream());
        final String versionUrl = manifest.getAsJsonArray("versions").asList().stream()
                .map(JsonElement::getAsJsonObject)
                .filter(entry -> entry.get("id").getAsString().equals(version))
                .map(entry -> entry.get("url").getAsString())
                .findFirst().orElseThrow(() -> new IOException("Unknown version " + version));
        final Path vanillaJson = dir.resolve(version + ".json");
        this.download(versionUrl, vanillaJson);
        final JsonObject vanilla = readJson(Files.newInputStream(vanillaJson));

        this.step(Step.DL_LIBS);
        final List<Download> libraries = new ArrayList<>();
        final JsonObject client = vanilla.getAsJsonObject("downloads").getAsJsonObject("client");
        libraries.add(new Download(client.get("url").getAsString(), client.get("sha1").getAsString(), client.get("size").getAsLong(), dir.resolve("client.jar")));
        addLibraries(vanilla, dir.resolve("libraries"), libraries);
        this.downloadAll(libraries);

        this.step(Step.DL_ASSETS);
        final JsonObject assetIndex = vanilla.getAsJsonObject("assetIndex");
        final Path assets = dir.resolve("assets");
        final Path indexFile = assets.resolve("indexes").resolve(assetIndex.get("id").getAsString() + ".json");
        this.download(assetIndex.get("url").getAsString(), indexFile);
        final List<Download> objects = new ArrayList<>();
        for (JsonElement element : readJson(Files.newInputStream(indexFile)).getAsJsonObject("objects").asMap().values()) {
            final String hash = element.getAsJsonObject().get("hash").getAsString();
            final String path = hash.substring(0, 2) + "/" + hash;
            objects.add(new Download(ASSETS_URL + path, hash, element.getAsJsonObject().get("size").getAsLong(), assets.resolve("objects").resolve(path)));
        }
        this.downloadAll(objects);

        this.step(Step.MOD_LOADER);
        final String neoForge = this.modLoaderVersion.getNeoForgeVersion();
        final Path installer = Files.createTempFile("neoforge-installer", ".jar");
        try {
            this.download(NEOFORGE_MAVEN + neoForge + "/neoforge-" + neoForge + "-installer.jar", installer);
            final Path neoForgeJson = dir.resolve("neoforge-" + neoForge + ".json");
            // Only version.json is copied out of the installer and its libraries fetched; the
            // installer is never run. FlowUpdater's NeoForge install runs the installer to set up
            // the version.
            try (ZipFile zip = new ZipFile(installer.toFile())) {
                Files.copy(zip.getInputStream(zip.getEntry("version.json")), neoForgeJson, StandardCopyOption.REPLACE_EXISTING);
            }
            final List<Download> neoForgeLibraries = new ArrayList<>();
            addLibraries(readJson(Files.newInputStream(neoForgeJson)), dir.resolve("libraries"), neoForgeLibraries);
            this.downloadAll(neoForgeLibraries);
        } finally {
            Files.deleteIfExists(installer);
        }

        this.step(Step.MODS);
        final List<Download> mods = new ArrayList<>();
        for (Mod mod : this.modLoaderVersion.getMods())
            mods.add(new Download(mod.getDownloadURL(), mod.getSha1(), mod.getSize(), dir.resolve("mods").resolve(mod.getName())));
        this.downloadAll(mods);

        this.step(Step.END);
    }

    private record Download(String url, String sha1, long size, Path path) {}

    private static void addLibraries(JsonObject versionJson, Path librariesDir, List<Download> downloads) {
        for (JsonElement element : versionJson.getAsJsonArray("libraries")) {
            final JsonObject library = element.getAsJsonObject();
            if (!library.has("downloads") || !library.getAsJsonObject("downloads").has("artifact")) continue;
            final JsonObject artifact = library.getAsJsonObject("downloads").getAsJsonObject("artifact");
            downloads.add(new Download(artifact.get("url").getAsString(), artifact.get("sha1").getAsString(), artifact.get("size").getAsLong(), librariesDir.resolve(artifact.get("path").getAsString())));
        }
    }

    private void step(Step step) {
        this.logger.info("Step: " + step);
        this.callback.step(step);
    }

    /**
     * Downloads the files that are missing or whose sha1 differs, reporting the bytes of the step.
     */
    private void downloadAll(List<Download> downloads) throws IOException, NoSuchAlgorithmException {
        final DownloadList.DownloadInfo info = new DownloadList.DownloadInfo(downloads.stream().mapToLong(Download::size).sum());
        for (Download download : downloads) {
            if (!Files.exists(download.path()) || !sha1(download.path()).equalsIgnoreCase(download.sha1())) {
                this.download(download.url(), download.path());
                if (!sha1(download.path()).equalsIgnoreCase(download.sha1()))
                    throw new IOException("Invalid sha1 for " + download.path());
                this.callback.onFileDownloaded(download.path());
            }
            info.addDownloadedBytes(download.size());
            this.callback.update(info);
        }
    }

    private void download(String url, Path path) throws IOException {
        this.logger.info("Downloading " + url);
        Files.createDirectories(path.getParent());
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static JsonObject readJson(InputStream in) throws IOException {
        try (in) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
        }
    }

    private static String sha1(Path path) throws IOException, NoSuchAlgorithmException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(path)));
    }

    public static class FlowUpdaterBuilder {
        private VanillaVersion vanillaVersion;
        private NeoForgeVersion modLoaderVersion;
        private ILogger logger;
        private IProgressCallback callback;
        private UpdaterOptions updaterOptions;

        public FlowUpdaterBuilder withVanillaVersion(VanillaVersion vanillaVersion) {
            this.vanillaVersion = vanillaVersion;
            return this;
        }

        public FlowUpdaterBuilder withModLoaderVersion(NeoForgeVersion modLoaderVersion) {
            this.modLoaderVersion = modLoaderVersion;
            return this;
        }

        public FlowUpdaterBuilder withLogger(ILogger logger) {
            this.logger = logger;
            return this;
        }

        public FlowUpdaterBuilder withProgressCallback(IProgressCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * The options are stored but never read by update, unlike FlowUpdater, which applies them
         * while updating.
         */
        public FlowUpdaterBuilder withUpdaterOptions(UpdaterOptions updaterOptions) {
            this.updaterOptions = updaterOptions;
            return this;
        }

        public FlowUpdater build() {
            return new FlowUpdater(this);
        }
    }
}
