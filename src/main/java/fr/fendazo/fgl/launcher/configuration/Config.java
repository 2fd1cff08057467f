/*
 * Keeps the launcher's settings as one Gson JsonObject backed by a single JSON file. The
 * constructor only makes sure the file and its parent folders exist, and nothing is read until
 * load is called; until then get returns null, while set and remove do nothing. save rewrites the
 * whole file from the in-memory object, so changes made through set or remove persist only once it
 * runs.
 */
package fr.fendazo.fgl.launcher.configuration;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.fendazo.fgl.launcher.Launcher;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;

public class Config
{
    private final File configFile;
    /**
     * Null before load; after load it is never null.
     */
    private JsonObject json;

    public Config(File configFile)
    {
        this.json = null;

        try
        {
            this.configFile = configFile;

            // A missing file is created empty, and load then treats the empty file as an empty
            // config.
            if (Files.notExists(configFile.toPath()))
            {
                Files.createDirectories(configFile.toPath().getParent());
                Files.createFile(configFile.toPath());
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException();
        }
    }

    /**
     * Returns null for a missing key or before load; values that are present are read with
     * getAsString.
     */
    public String get(String key)
    {
        return this.json != null && this.json.get(key) != null ? this.json.get(key).getAsString() : null;
    }

    public void set(String key, String value)
    {
        if(this.json != null) this.json.addProperty(key, value);
    }

    public void remove(String key)
    {
        if(this.json != null) this.json.remove(key);
    }

    public void load()
    {
        // Starting from an empty object means an unreadable, malformed or empty file yields an
        // empty config; Gson returns null for an empty file, and the check below keeps that null
        // out.
        this.json= new JsonObject();

        if(this.configFile != null && this.configFile.exists())
        {
            try (FileReader reader = new FileReader(this.configFile))
            {
                JsonObject json = new Gson().fromJson(reader, JsonObject.class);
                if(json != null) this.json = json;
            }
            catch (Exception ignored) {}
        }
    }

    public void save()
    {
        if(this.configFile != null)
        {
            try
            {
                // Recreates the file if it was removed after construction; the writer then
                // truncates it and writes the whole object. Errors go to the Launcher's logger, so
                // a failing save needs a Launcher instance.
                this.configFile.createNewFile();

                try (FileWriter writer = new FileWriter(this.configFile))
                {
                    new Gson().toJson(this.json, writer);
                    writer.flush();
                }
            }
            catch (Exception ex) { Launcher.getInstance().getLogger().printStackTrace(ex); }
        }
    }
}
