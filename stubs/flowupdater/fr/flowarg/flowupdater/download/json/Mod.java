// Stand-in for FlowUpdater, which the registry does not serve: written from how App and Installer call it.
package fr.flowarg.flowupdater.download.json;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A mod of the server's list: its file name, download address, sha1 and size.
 */
public class Mod {
    private final String name;
    private final String downloadURL;
    private final String sha1;
    private final long size;

    public Mod(String name, String downloadURL, String sha1, long size) {
        this.name = name;
        this.downloadURL = downloadURL;
        this.sha1 = sha1;
        this.size = size;
    }

    /**
     * Reads {"mods": [{"name", "downloadURL", "sha1", "size"}, ...]} from that address.
     */
    public static List<Mod> getModsFromJson(String jsonUrl) throws IOException {
        try (InputStream in = new URL(jsonUrl).openStream()) {
            final JsonObject json = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            return json.getAsJsonArray("mods").asList().stream().map(element -> {
                final JsonObject mod = element.getAsJsonObject();
                return new Mod(mod.get("name").getAsString(), mod.get("downloadURL").getAsString(), mod.get("sha1").getAsString(), mod.get("size").getAsLong());
            }).toList();
        }
    }

    public String getName() {
        return this.name;
    }

    public String getDownloadURL() {
        return this.downloadURL;
    }

    public String getSha1() {
        return this.sha1;
    }

    public long getSize() {
        return this.size;
    }
}
