/*
 * File utilities that pick the launcher's home folder by operating system and hash a file's
 * contents with SHA-1.
 */
package fr.fendazo.fgl.launcher.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

public class FileHelper {

    /**
     * The launcher's folder: in APPDATA on Windows, in the home folder elsewhere.
     */
    public static File generateGamePath(String folderName) {
        // Any os.name containing "win", in any case, counts as Windows; Locale.ROOT keeps the
        // lowercasing independent of the user's locale.
        final String os = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        final String parent = os.contains("win") ? System.getenv("APPDATA") : System.getProperty("user.home");
        return new File(parent, folderName);
    }

    /**
     * The file's SHA-1 in lowercase hexadecimal.
     */
    public static String getSHA1(File file) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(file.toPath())) {
            // Reads in 8 KiB chunks, so large files are hashed without loading them whole; only
            // the bytes actually read each time reach the digest.
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        // A SHA-1 digest is 20 bytes, so the result is always 40 hex characters.
        return HexFormat.of().formatHex(digest.digest());
    }
}
