/*
 * Boots the JavaFX launcher. The constructor prepares the per-user game folder, the log file and
 * the JSON config, and publishes itself as the static instance that other classes reach through
 * getInstance. When JavaFX calls start, a PanelManager is built on the stage, and the first panel
 * is chosen by trying to refresh a stored access token against the remote API. A successful
 * refresh rewrites the token in the config and keeps the returned identity in userInformations,
 * which otherwise stays null.
 */
package fr.fendazo.fgl.launcher;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.fendazo.fgl.launcher.configuration.Config;
import fr.fendazo.fgl.launcher.configuration.UserInformations;
import fr.fendazo.fgl.launcher.request.Request;
import fr.fendazo.fgl.launcher.request.RequestMethod;
import fr.fendazo.fgl.launcher.ui.PanelManager;
import fr.fendazo.fgl.launcher.ui.panels.pages.App;
import fr.fendazo.fgl.launcher.ui.panels.pages.Login;
import fr.fendazo.fgl.launcher.util.FileHelper;
import fr.flowarg.flowlogger.ILogger;
import fr.flowarg.flowlogger.Logger;

import java.io.File;

import javafx.application.Application;
import javafx.stage.Stage;

public class Launcher extends Application
{
    private PanelManager panelManager;

    private static Launcher instance;

    private final ILogger logger;
    private final File launcherDir;
    private final Config config;
    private UserInformations userInformations;

    public Launcher()
    {
        this.launcherDir = FileHelper.generateGamePath(".faylisia");
        this.userInformations = null;
        // The instance is published before the logger and config are assigned, so getInstance
        // already returns this object while construction is still running; classes whose static
        // fields read it, such as Installer, must not load before a Launcher exists.
        instance = this;

        this.logger = new Logger("[Faylisia Launcher]", new File(this.launcherDir, "launcher.log").toPath());
        // mkdir creates no missing parent folders, and a failure here is only logged; construction
        // continues, and the Config constructor below creates missing folders itself.
        if(!this.launcherDir.exists() && !this.launcherDir.mkdir()) this.logger.err("Unable to create launcher folder");
        this.config = new Config(new File(this.launcherDir, "config.json"));
        // Loading here makes the stored access token readable before start runs.
        this.config.load();
    }

    @Override
    public void start(Stage stage)
    {
        this.logger.info("Starting launcher");

        this.panelManager = new PanelManager(this, stage);
        this.panelManager.init();

        // The login check waits for the refresh request to finish, and its result picks the App
        // page or the Login page.
        this.panelManager.showPanel(this.isUserAlreadyLoggedIn() ? new App() : new Login());
    }

    public ILogger getLogger()
    {
        return this.logger;
    }

    public static Launcher getInstance() { return instance; }

    public Config getConfig()
    {
        return this.config;
    }

    /**
     * Returns true only after a refresh whose response yields token, username and uuid; the old
     * token is sent as a bearer header. Any exception, from the network or from a response missing
     * one of those fields, removes the stored token and saves, so the next start shows the login
     * page. With no stored token, no request is made.
     */
    public boolean isUserAlreadyLoggedIn()
    {
        if(this.config.get("accessToken") != null)
        {
            try
            {
                Request request = new Request("https://mc.server.example/api/refresh");
                request.setMethod(RequestMethod.POST);
                request.addHeader("Authorization", "Bearer " + config.get("accessToken"));
                request.execute();

                JsonObject response = new Gson().fromJson(request.getResponse(), JsonObject.class);
                String token = response.get("token").getAsString();
                String username = response.get("username").getAsString();
                String uuid = response.get("uuid").getAsString();

                // The refreshed token is saved to disk at once, so the next launch refreshes with
                // the new token.
                this.config.set("accessToken", token);
                this.config.save();
                this.setUserInformations(new UserInformations(username, token, uuid));
                return true;
            }
            catch (Exception ex)
            {
                this.config.remove("accessToken");
                this.config.save();
                return false;
            }
        }
        return false;
    }

    public UserInformations getUserInformations()
    {
        return this.userInformations;
    }

    public void setUserInformations(UserInformations infos)
    {
        this.userInformations = infos;
    }

    public File getLauncherDir()
    {
        return this.launcherDir;
    }
}
