/*
 * Checks, each on its own, the pieces the launcher's flows rely on: Request against a local HTTP
 * server, Config file handling, the RAM argument App builds, news text alignment, the mod check,
 * SHA-1 hashing and news date formatting.
 */
package fr.fendazo.fgl.launcher;

import static fr.fendazo.fgl.launcher.StandIns.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import fr.fendazo.fgl.launcher.configuration.Config;
import fr.fendazo.fgl.launcher.installer.Installer;
import fr.fendazo.fgl.launcher.news.RNews;
import fr.fendazo.fgl.launcher.request.Request;
import fr.fendazo.fgl.launcher.request.RequestMethod;
import fr.fendazo.fgl.launcher.ui.panels.pages.App;
import fr.fendazo.fgl.launcher.util.FileHelper;
import fr.fendazo.fgl.launcher.util.TextHelper;
import fr.flowarg.flowupdater.download.json.Mod;

import java.io.File;
import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.geometry.HPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules that the jobs rest on.
 */
class RulesTest {

    @Test
    void requestSendsParametersBodyAndCookiesAndReadsErrors() throws Exception {
        // Written by the server's thread and read by the test thread, so it is a concurrent map.
        final Map<String, String> seen = new ConcurrentHashMap<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            seen.put("query", exchange.getRequestURI().getQuery());
            // String.valueOf turns a missing header into the text "null", which ConcurrentHashMap
            // accepts where it would reject a null value.
            seen.put("type", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            seen.put("cookie", String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Every path answers "ok" with status 200, except /denied, which answers "denied" with
            // 403 so that error bodies can be checked.
            final byte[] answer = (exchange.getRequestURI().getPath().equals("/denied") ? "denied" : "ok").getBytes(StandardCharsets.UTF_8);
            // Each response sets a session cookie, which getResultCookies must expose.
            exchange.getResponseHeaders().add("Set-Cookie", "session=42");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/denied") ? 403 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            final String base = "http://localhost:" + server.getAddress().getPort();
            final Request request = new Request(base + "/echo?a=1&b=2");
            // Either order of the two query parameters is accepted.
            assertTrue(request.buildUrl().matches(".*/echo\\?(a=1&b=2|b=2&a=1)"));
            // The setters return the request, so the method, body and cookie are chained before
            // execute.
            request.setMethod(RequestMethod.POST).setBody("{\"k\":\"v\"}").addCookie(new HttpCookie("id", "7")).execute();
            assertEquals(200, request.getResponseCode());
            assertEquals("ok", request.getResponse());
            assertTrue(seen.get("query").matches("a=1&b=2|b=2&a=1"));
            assertEquals("application/json", seen.get("type"));
            assertEquals("{\"k\":\"v\"}", seen.get("body"));
            // Only the added cookie is sent, so the header must be exactly id=7.
            assertEquals("id=7", seen.get("cookie"));
            assertEquals("42", request.getResultCookies().get(0).getValue());

            // execute returns the request too, and a 403 must still yield its code and body.
            final Request denied = new Request(base + "/denied").execute();
            assertEquals(403, denied.getResponseCode());
            assertEquals("denied", denied.getResponse());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void configCreatesMissingFileReadsEmptyOneAndSavesChanges(@TempDir Path dir) throws Exception {
        // Makes sure the shared Launcher and JavaFX are started before any Config is built.
        StandIns.launcher();
        final File file = dir.resolve("sub/config.json").toFile();
        final Config config = new Config(file);
        // Building a Config creates the file and its missing sub folder before any load or save.
        assertTrue(file.exists());
        // Loading the freshly created file must succeed, and an unknown key must give null.
        config.load();
        assertNull(config.get("accessToken"));

        config.set("accessToken", "abc");
        config.set("maxRam", "2048");
        // A key that is set and then removed before save must not reach the file.
        config.remove("maxRam");
        config.save();
        final Config saved = new Config(file);
        saved.load();
        assertEquals("abc", saved.get("accessToken"));
        assertNull(saved.get("maxRam"));
    }

    @Test
    void ramArgumentDefaultsTo1024WhenMissingOrNotANumber() throws Exception {
        final Config config = StandIns.launcher().getConfig();
        final App app = fx(App::new);
        config.remove("maxRam");
        // A missing maxRam yields 1024 and also stores 1024 in the config.
        assertEquals("-Xmx1024M", app.getRamArgsFromSaver());
        assertEquals("1024", config.get("maxRam"));
        // A value that is not a number falls back to 1024 as well.
        config.set("maxRam", "lots");
        assertEquals("-Xmx1024M", app.getRamArgsFromSaver());
        config.set("maxRam", "3072");
        assertEquals("-Xmx3072M", app.getRamArgsFromSaver());
    }

    @Test
    void newsTextAlignment() {
        // Alignment codes 0, 1 and 2 map to left, center and right; any other code, such as 3,
        // gives null.
        assertEquals(List.of(HPos.LEFT, HPos.CENTER, HPos.RIGHT), List.of(0, 1, 2).stream()
                .map(alignment -> new RNews.RLayout(null, 50, alignment, 0, 0).getTextAlignment()).toList());
        assertNull(new RNews.RLayout(null, 50, 3, 0, 0).getTextAlignment());
    }

    @Test
    void checkModsKeepsAcceptedJarsAndDeletesTheRest() throws Exception {
        final Path mods = StandIns.launcher().getLauncherDir().toPath().resolve("mods");
        Files.createDirectories(mods);
        Files.writeString(mods.resolve("accepted.jar"), "abc");
        Files.writeString(mods.resolve("foreign.jar"), "other");
        Files.writeString(mods.resolve("notes.txt"), "abc");
        // The server's sha1 may be uppercase
        assertTrue(Installer.checkMods(List.of(new Mod("accepted.jar", "", "A9993E364706816ABA3E25717850C26C9CD0D89D", 3))));
        final String[] left = mods.toFile().list();
        // notes.txt has the accepted jar's contents but not its name, so it is deleted along with
        // foreign.jar.
        assertEquals("[accepted.jar]", Arrays.toString(left));
    }

    @Test
    void sha1AndNewsDate(@TempDir Path dir) throws Exception {
        final Path file = Files.writeString(dir.resolve("abc"), "abc");
        // The expected value is the SHA-1 of the three bytes of "abc", in lowercase.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", FileHelper.getSHA1(file.toFile()));
        // Noon UTC, the same day in every time zone of the players
        assertEquals("15/12/2025", TextHelper.dateFormatFromEpoch(1765800000000L));
    }
}
