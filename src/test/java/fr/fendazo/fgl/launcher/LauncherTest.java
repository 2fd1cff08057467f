/*
 * Drives the launcher through its real flows against the server StandIns starts: the start-up
 * choice between the login and main screens, sign-in and sign-out, the news list, the RAM setting
 * and the status ping. All tests share one Launcher and its Config, set up once, so each test
 * first sets or removes the accessToken or maxRam value it relies on. Screens are checked by
 * walking the scene graph for Text and Button nodes, and work on JavaFX objects runs on the JavaFX
 * thread through fx.
 */
package fr.fendazo.fgl.launcher;

import static fr.fendazo.fgl.launcher.StandIns.click;
import static fr.fendazo.fgl.launcher.StandIns.fx;
import static fr.fendazo.fgl.launcher.StandIns.nodes;
import static fr.fendazo.fgl.launcher.StandIns.signIn;
import static fr.fendazo.fgl.launcher.StandIns.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import fr.fendazo.fgl.launcher.configuration.Config;
import fr.fendazo.fgl.launcher.ui.PanelManager;
import fr.fendazo.fgl.launcher.ui.panels.pages.Login;
import fr.fendazo.fgl.launcher.ui.panels.pages.content.NewsPane;
import fr.fendazo.fgl.launcher.ui.panels.pages.content.SettingsPane;
import fr.fendazo.fgl.launcher.util.PingHelper;

import java.io.File;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs that run against the stand-in servers, from the program's own start and panels.
 */
class LauncherTest {
    /**
     * Shared by every test in the class; config is the object the launcher returns from getConfig.
     */
    static Launcher launcher;
    static Config config;

    @BeforeAll
    static void setUp() throws Exception {
        StandIns.startServer();
        launcher = StandIns.launcher();
        config = launcher.getConfig();
    }

    /**
     * The strings of all Text nodes in the window, in layout order, which the ordering assertions
     * rely on.
     */
    static List<String> texts(Stage stage) {
        return nodes(stage.getScene().getRoot(), Text.class).stream().map(Text::getText).toList();
    }

    static List<String> buttons(Stage stage) {
        return nodes(stage.getScene().getRoot(), Button.class).stream().map(Button::getText).toList();
    }

    /**
     * Reads config.json afresh from the launcher's folder, so assertions see what was written to
     * disk rather than the in-memory Config.
     */
    static Config savedConfig() {
        final Config saved = new Config(new File(launcher.getLauncherDir(), "config.json"));
        saved.load();
        return saved;
    }

    /**
     * Builds a fresh window showing the Login panel on the JavaFX thread; other tests use the
     * returned PanelManager to init panes that need one.
     */
    static PanelManager showLogin() throws Exception {
        return fx(() -> {
            final PanelManager panelManager = new PanelManager(launcher, new Stage());
            panelManager.init();
            panelManager.showPanel(new Login());
            return panelManager;
        });
    }

    @Test
    void startOpensLoginWithoutTokenAndAppWithAcceptedOne() throws Exception {
        // With no token, the start must open the login screen, recognised by its CONNEXION button.
        config.remove("accessToken");
        final Stage login = fx(() -> { final Stage stage = new Stage(); launcher.start(stage); return stage; });
        assertTrue(buttons(login).contains("CONNEXION"));

        final String token = signIn("steve@example.com", "motdepasse1");
        config.set("accessToken", token);
        config.save();
        // A token just issued by the sign-in server is saved first, so this start must reach the
        // main screen with its JOUER button.
        final Stage app = fx(() -> { final Stage stage = new Stage(); launcher.start(stage); return stage; });
        assertTrue(buttons(app).contains("JOUER"));
        // The refreshed token is saved in place of the old one
        assertNotEquals(token, savedConfig().get("accessToken"));
        assertEquals(savedConfig().get("accessToken"), launcher.getUserInformations().accessToken());

        // Player bar: the avatar of 8 x 6 pixels and the name; status at the foot of the menu
        assertTrue(texts(app).contains("Steve"));
        // Only the first ImageView is checked, so the avatar must come before any other image in
        // the layout.
        assertEquals(48, nodes(app.getScene().getRoot(), ImageView.class).get(0).getImage().getWidth());
        // The status text appears only after the ping completes, so it is polled. The maximum of
        // 20 matches the server reply checked in serverStatusCountsSignedInAccounts.
        until(() -> texts(app).stream().anyMatch(text -> text.matches("\\d+/20 connectés")));
    }

    @Test
    void autoLoginRefusedRemovesToken() {
        // The server rejects this token, so the auto-login check must answer false and also delete
        // the token from the saved file.
        config.set("accessToken", "not-a-token");
        config.save();
        assertFalse(launcher.isUserAlreadyLoggedIn());
        assertNull(savedConfig().get("accessToken"));
    }

    @Test
    void loginIgnoresBlankRefusesWrongAndAcceptsRight() throws Exception {
        config.remove("accessToken");
        final PanelManager panelManager = showLogin();
        final Stage stage = panelManager.getStage();
        // The first TextField, the first PasswordField and the first Button in layout order are
        // taken as the email field, the password field and the login button.
        final TextField email = nodes(stage.getScene().getRoot(), TextField.class).get(0);
        final PasswordField password = nodes(stage.getScene().getRoot(), PasswordField.class).get(0);
        final Button connexion = nodes(stage.getScene().getRoot(), Button.class).get(0);

        // With the password still empty, the click must leave the button reading CONNEXION.
        fx(() -> { email.setText("alex@example.com"); click(connexion); return null; });
        assertEquals("CONNEXION", connexion.getText());

        fx(() -> { password.setText("wrong"); click(connexion); return null; });
        // The refusal is reported asynchronously, so the message is awaited rather than checked at
        // once.
        until(() -> texts(stage).contains("Email ou mot de passe invalide"));

        fx(() -> { password.setText("motdepasse2"); click(connexion); return null; });
        until(() -> buttons(stage).contains("JOUER"));
        assertEquals("Alex", launcher.getUserInformations().username());
        // A successful manual login saves the same token that the launcher holds in memory.
        assertEquals(launcher.getUserInformations().accessToken(), savedConfig().get("accessToken"));
    }

    @Test
    void logoutRemovesTokenAndShowsLogin() throws Exception {
        config.set("accessToken", signIn("alex@example.com", "motdepasse2"));
        final Stage stage = fx(() -> { final Stage window = new Stage(); launcher.start(window); return window; });
        // The logout button is the first button whose graphic is a FontAwesome icon.
        final Button logout = nodes(stage.getScene().getRoot(), Button.class).stream()
                .filter(button -> button.getGraphic() instanceof FontAwesomeIconView).findFirst().orElseThrow();

        fx(() -> { click(logout); return null; });
        // The token leaves the file, and the same window switches back to the login screen.
        assertNull(savedConfig().get("accessToken"));
        assertTrue(buttons(stage).contains("CONNEXION"));
    }

    @Test
    void newsShowsCardsNewestFirst() throws Exception {
        final PanelManager panelManager = showLogin();
        // init alone fills the pane's layout, so the cards can be read without showing a window.
        final NewsPane news = fx(() -> { final NewsPane pane = new NewsPane(); pane.init(panelManager); return pane; });
        final List<String> texts = nodes(news.getLayout(), Text.class).stream().map(Text::getText).toList();
        // Cards are compared by the positions of their titles in layout order, so they must run
        // newest first.
        assertTrue(texts.indexOf("Nouvelle saison") < texts.indexOf("Maintenance du serveur"));
        assertTrue(texts.indexOf("Maintenance du serveur") < texts.indexOf("Bienvenue"));
        // The card date comes from TextHelper.dateFormatFromEpoch, in dd/MM/yyyy form.
        assertTrue(texts.contains("15/12/2025"));
    }

    @Test
    void settingsSavesRamInMegabytes() throws Exception {
        final PanelManager panelManager = showLogin();
        // Nothing saved: 1 GiB is shown, though the slider already stood at its minimum
        config.remove("maxRam");
        final SettingsPane fresh = fx(() -> { final SettingsPane pane = new SettingsPane(); pane.init(panelManager); return pane; });
        assertTrue(nodes(fresh.getLayout(), Text.class).stream().anyMatch(text -> text.getText().equals("1.0Go")));

        config.set("maxRam", "2048");
        final SettingsPane settings = fx(() -> { final SettingsPane pane = new SettingsPane(); pane.init(panelManager); return pane; });
        final Slider slider = nodes(settings.getLayout(), Slider.class).get(0);
        // maxRam is stored in megabytes, while the slider works in gigabytes: 2048 / 1024 = 2.0.
        assertEquals(2.0, slider.getValue());
        assertTrue(slider.getMax() >= 1);

        // Moving the slider saves straight away: 2.5 x 1024 = 2560 megabytes, read back from the
        // file.
        fx(() -> { slider.setValue(2.5); return null; });
        assertEquals("2560", savedConfig().get("maxRam"));
    }

    @Test
    void serverStatusCountsSignedInAccounts() throws Exception {
        signIn("steve@example.com", "motdepasse1");
        // The sign-in above should put at least one account online in the server's count.
        final PingHelper.PingResponse ping = PingHelper.pingServer();
        assertTrue(ping.onlinePlayers() >= 1);
        assertEquals(20, ping.maxPlayers());
        // The ping value is an elapsed time in milliseconds, so it cannot be negative.
        assertTrue(ping.ping() >= 0);
    }
}
