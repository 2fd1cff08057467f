/*
 * Checks what the launcher does when no server answers. The login page shows an error text after a
 * submit. Auto-login with a saved access token reports false and drops the token. The ping helper
 * throws IOException. Each test builds its own launcher from StandIns.
 */
package fr.fendazo.fgl.launcher;

import static fr.fendazo.fgl.launcher.StandIns.click;
import static fr.fendazo.fgl.launcher.StandIns.fx;
import static fr.fendazo.fgl.launcher.StandIns.nodes;
import static fr.fendazo.fgl.launcher.StandIns.until;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.fendazo.fgl.launcher.ui.PanelManager;
import fr.fendazo.fgl.launcher.ui.panels.pages.Login;
import fr.fendazo.fgl.launcher.util.PingHelper;

import java.io.IOException;

import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The jobs with no server listening: this class never starts the stand-ins.
 */
class UnreachableTest {

    @Test
    void loginSaysThePlatformIsNotReachable() throws Exception {
        final Launcher launcher = StandIns.launcher();
        final Stage stage = fx(() -> {
            final PanelManager panelManager = new PanelManager(launcher, new Stage());
            panelManager.init();
            panelManager.showPanel(new Login());
            return panelManager.getStage();
        });
        // The controls are picked by type and position: the first TextField, PasswordField and
        // Button found under the root. A control of the same type placed before them on the login
        // page would change which one the test fills or clicks.
        fx(() -> {
            nodes(stage.getScene().getRoot(), TextField.class).get(0).setText("steve@example.com");
            nodes(stage.getScene().getRoot(), PasswordField.class).get(0).setText("motdepasse1");
            click(nodes(stage.getScene().getRoot(), Button.class).get(0));
            return null;
        });
        // The test passes once any Text node's content contains this phrase, as checked through
        // until, rather than asserting once right after the click.
        until(() -> nodes(stage.getScene().getRoot(), Text.class).stream().anyMatch(text -> text.getText().contains("n'est pas accessible")));
    }

    @Test
    void autoLoginUnreachableRemovesToken() throws Exception {
        final Launcher launcher = StandIns.launcher();
        // The token is saved before the check so that isUserAlreadyLoggedIn has a token to try.
        // The asserts then expect false and the accessToken key gone from the config.
        launcher.getConfig().set("accessToken", "saved-token");
        assertFalse(launcher.isUserAlreadyLoggedIn());
        assertNull(launcher.getConfig().get("accessToken"));
    }

    @Test
    void pingWithNothingListeningThrows() {
        assertThrows(IOException.class, PingHelper::pingServer);
    }
}
