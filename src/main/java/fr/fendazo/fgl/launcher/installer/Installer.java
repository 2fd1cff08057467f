/*
 * Prunes the launcher's mods folder so that it holds only jars whose SHA-1 matches one of the
 * given mods. Both static fields read Launcher.getInstance when the class loads, so a Launcher
 * must be constructed before this class is touched.
 */
package fr.fendazo.fgl.launcher.installer;

import fr.fendazo.fgl.launcher.Launcher;
import fr.fendazo.fgl.launcher.util.FileHelper;
import fr.flowarg.flowlogger.ILogger;
import fr.flowarg.flowupdater.download.json.Mod;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class Installer {

    private static final Path dirPath = Launcher.getInstance().getLauncherDir().toPath();
    private static final ILogger logger = Launcher.getInstance().getLogger();

    /**
     * Returns false at the first delete that fails, such as on a non-empty subfolder, or on any
     * exception, such as listFiles returning null; deletions already made stay. Given accepted
     * hash H and the files a.jar hashing to H, b.jar and notes.txt, the code deletes b.jar and
     * notes.txt and returns true.
     */
    public static boolean checkMods(List<Mod> mods) {
        try {
            final List<String> acceptedSha1 = mods.stream().map(mod -> mod.getSha1().toLowerCase(Locale.ROOT)).toList();
            final File modsFolder = dirPath.resolve("mods").toFile();
            modsFolder.mkdir();
            // Remove every jar that is not an accepted mod, and every non-jar file
            for(File file : Objects.requireNonNull(modsFolder.listFiles())) {
                if(file.getName().endsWith(".jar")) {
                    final String sha1 = FileHelper.getSHA1(file);
                    if(!acceptedSha1.contains(sha1))
                        if(!file.delete())
                            return false;
                } else
                    if(!file.delete())
                        return false;
            }
        } catch (Exception e) {
            logger.printStackTrace(e);
            return false;
        }

        return true;
    }

}
