/*
 * Reads an HTTP connection's entire response body and decodes it as UTF-8, closing the stream once
 * read.
 */
package fr.fendazo.fgl.launcher.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

public class RequestHelper {

    /**
     * The response body as text.
     */
    public static String readConnectionResponse(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
