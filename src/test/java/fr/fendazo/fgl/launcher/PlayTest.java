/*
 * Runs the JOUER button twice from the main screen. The first run uses a Java command that does
 * not exist, so the launch fails and the window returns. The second run installs the game files
 * and mods and starts the game command. A SecurityManager holds each process start until the
 * window has been hidden, and holds the launcher's exit so the JVM keeps running. The test can
 * then inspect the game folder and the command printed to standard output.
 */
package fr.fendazo.fgl.launcher;

import static fr.fendazo.fgl.launcher.StandIns.click;
import static fr.fendazo.fgl.launcher.StandIns.fx;
import static fr.fendazo.fgl.launcher.StandIns.nodes;
import static fr.fendazo.fgl.launcher.StandIns.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.fendazo.fgl.launcher.ui.PanelManager;
import fr.fendazo.fgl.launcher.ui.panels.pages.App;
import fr.theshark34.openlauncherlib.JavaUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * JOUER, in a JVM of its own: the launcher exits once the game ends, so the exit is held here.
 */
class PlayTest {

    @Test
    @SuppressWarnings("removal")
    void playInstallsChecksModsAndLaunchesTheGame() throws Exception {
        StandIns.startServer();
        final Launcher launcher = StandIns.launcher();
        // The token and the 2048 MB are set in memory only; the command check below expects
        // -Xmx2048M from this value.
        launcher.getConfig().set("accessToken", signIn("steve@example.com", "motdepasse1"));
        launcher.getConfig().set("maxRam", "2048");
        final Path dir = launcher.getLauncherDir().toPath();

        // The token must be accepted here, since App is then shown directly rather than through
        // launcher.start.
        assertTrue(launcher.isUserAlreadyLoggedIn());
        final Stage stage = fx(() -> {
            final PanelManager panelManager = new PanelManager(launcher, new Stage());
            panelManager.init();
            panelManager.showPanel(new App());
            return panelManager.getStage();
        });

        // The launcher's exit once the game ends is held, so that this JVM can report. A launch
        // waits until the window is hidden, as it is when the game takes its time to start.
        final CountDownLatch hidden = new CountDownLatch(1);
        final CountDownLatch shownAgain = new CountDownLatch(1);
        final CountDownLatch exit = new CountDownLatch(1);
        // One listener counts down hidden on a hide and shownAgain on a show; once a latch is at
        // zero, further counts do nothing.
        fx(() -> { stage.showingProperty().addListener((property, was, showing) -> (showing ? shownAgain : hidden).countDown()); return null; });
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission leaves only process starts and exits affected.
            @Override
            public void checkPermission(Permission permission) {}

            @Override
            public void checkExec(String command) {
                // Blocks whichever thread starts the process; after the first hide the latch stays
                // at zero, so later starts go through at once.
                try { hidden.await(); } catch (InterruptedException ignored) {}
            }

            @Override
            public void checkExit(int status) {
                // Only the first exit is held. That thread sleeps forever, so that System.exit
                // never completes, and the latch tells the test the launcher tried to exit. Later
                // exits pass.
                if (exit.getCount() == 0) return;
                exit.countDown();
                try { Thread.sleep(Long.MAX_VALUE); } catch (InterruptedException ignored) {}
            }
        });

        // A Java runtime with no java command: the launch fails, and the window comes back with
        // JOUER. JavaFX exits when its last window is hidden, as it does for a player.
        Platform.setImplicitExit(true);
        JavaUtil.setJavaCommand(dir.resolve("no-java").toString());
        fx(() -> { click(playButton(stage)); return null; });
        // shownAgain is reached only when the window comes back after the failed launch.
        assertTrue(shownAgain.await(60, TimeUnit.SECONDS));
        // Throws, through fx, if the returned window has no JOUER button.
        fx(() -> playButton(stage));
        // Clears the custom command before the real launch.
        JavaUtil.setJavaCommand(null);

        // A non-jar file and a jar that the server does not list are planted, so the mod check
        // must remove both.
        Files.createDirectories(dir.resolve("mods"));
        Files.writeString(dir.resolve("mods/notes.txt"), "stray");
        Files.writeString(dir.resolve("mods/other.jar"), "foreign");
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        // The launch command is captured from standard output; autoflush puts each printed line in
        // the buffer at once.
        System.setOut(new PrintStream(output, true));
        try {
            fx(() -> { click(playButton(stage)); return null; });
            assertTrue(exit.await(120, TimeUnit.SECONDS));
        } finally {
            // Restored even if the wait fails, so later output is not swallowed.
            System.setOut(out);
        }

        // The game's version files, client jar and NeoForge profile must have been downloaded into
        // the launcher folder.
        assertTrue(Files.exists(dir.resolve("1.21.1.json")));
        assertTrue(Files.exists(dir.resolve("client.jar")));
        assertTrue(Files.exists(dir.resolve("neoforge-21.1.228.json")));
        final String[] mods = dir.resolve("mods").toFile().list();
        // File.list gives no order, so the names are sorted before the comparison.
        Arrays.sort(mods);
        // Only the two jars the server lists remain; the stray text file and the foreign jar were
        // deleted.
        assertEquals("[example-core-1.0.0.jar, example-decor-1.2.0.jar]", Arrays.toString(mods));
        final String command = output.toString();
        // The whole captured output is passed as the message, so a failure shows the full command.
        assertTrue(command.contains("-Xmx2048M"), command);
        assertTrue(command.contains("--gameDir " + dir.toAbsolutePath()), command);
        assertTrue(command.contains("--username Steve"), command);
        assertTrue(command.contains("StandInGame"), command);
    }

    static Button playButton(Stage stage) {
        // Throws if no button reads JOUER, which makes the button's presence itself a check.
        return nodes(stage.getScene().getRoot(), Button.class).stream().filter(button -> "JOUER".equals(button.getText())).findFirst().orElseThrow();
    }
}
