/*
 * Shared test support, all static. It starts the server process from stubs/ once, builds one
 * Launcher whose user.home is a new temporary folder, runs code on the JavaFX thread and polls for
 * conditions. The server must be started before any sign-in or ping, and a shutdown hook ends it
 * with the JVM. Scene contents are found by a depth-first walk that reads a ScrollPane's content
 * directly instead of going through its children.
 */
package fr.fendazo.fgl.launcher;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.fendazo.fgl.launcher.request.Request;
import fr.fendazo.fgl.launcher.request.RequestMethod;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

/**
 * The tests' side of the program: the stand-in server of stubs/, one Launcher whose home is a
 * temporary folder, and the JavaFX thread.
 */
final class StandIns {
    private static Process server;
    private static Launcher launcher;

    static synchronized Launcher launcher() throws IOException {
        if (launcher == null) {
            // Set first, so anything that reads user.home from here on, such as
            // FileHelper.generateGamePath outside Windows, points into a fresh temporary folder.
            System.setProperty("user.home", Files.createTempDirectory("launcher-home").toString());
            launcher = new Launcher();
            // Platform.startup may run only once per JVM, and the null check above ensures that.
            Platform.startup(() -> {});
            // Keeps the JavaFX runtime alive when a test's last window closes, so later tests can
            // still use fx.
            Platform.setImplicitExit(false);
        }
        return launcher;
    }

    static synchronized void startServer() throws Exception {
        // One server per JVM; later calls return at once.
        if (server != null) return;
        // The server source is run directly by the java launcher of the running JDK, with a path
        // relative to the working folder; its output is appended to target/stub-server.log.
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/StubServer.java")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stub-server.log"))).start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.destroy();
            try { server.waitFor(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
        }));
        // The server counts as ready once port 25565 accepts a connection, the same port
        // PingHelper uses.
        until(() -> {
            try (Socket ignored = new Socket("localhost", 25565)) { return true; } catch (IOException e) { return false; }
        });
    }

    static <T> T fx(Callable<T> callable) throws Exception {
        // Queues the callable on the JavaFX thread and blocks for up to 60 seconds for its result;
        // an exception thrown there comes back wrapped in an ExecutionException.
        final FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get(60, TimeUnit.SECONDS);
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for up to 60 seconds, then fails the test.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100))
            if (condition.getAsBoolean()) return;
        fail("Timed out");
    }

    /** A token from the sign-in stand-in. */
    static String signIn(String email, String password) throws Exception {
        final Request request = new Request("https://auth.example/api/login").setMethod(RequestMethod.POST)
                .setBody("{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}").execute();
        // Returns the token field of the JSON answer.
        return new Gson().fromJson(request.getResponse(), JsonObject.class).get("token").getAsString();
    }

    static void click(Node node) {
        // A primary-button single click marked as synthesized, fired straight at the node, so only
        // that node's event dispatch sees it and no real mouse is needed.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** The nodes of that type under root, in the order the layout holds them. */
    static <T extends Node> List<T> nodes(Node root, Class<T> type) {
        final List<T> found = new ArrayList<>();
        // The root itself is added before its descendants, so results run parent first, in layout
        // order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ScrollPane scrollPane) found.addAll(nodes(scrollPane.getContent(), type));
        else if (root instanceof Parent parent)
            for (Node child : parent.getChildrenUnmodifiable()) found.addAll(nodes(child, type));
        return found;
    }
}
