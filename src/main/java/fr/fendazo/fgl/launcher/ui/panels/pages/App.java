/*
 * Builds and runs the launcher's main window after sign-in: a top bar with the avatar, username,
 * play control and logout button, a left menu with page buttons and a live server status, and a
 * right area that shows one content page at a time. init lays out the nodes and starts a timer
 * that pings the server every five seconds and passes each result to updateServerInfo on the FX
 * thread. Clicking play calls play, which puts a progress grid in place of the button and runs
 * update on a new thread. update downloads the game files and mods, then startGame launches the
 * game, waits for it and exits. The isDownloading flag and the top bar's cell (2,0) are shared
 * across these steps, and a failure caught in update or startGame puts the play button back and
 * clears the flag.
 */
package fr.fendazo.fgl.launcher.ui.panels.pages;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIconView;

import fr.fendazo.fgl.launcher.Launcher;
import fr.fendazo.fgl.launcher.configuration.Config;
import fr.fendazo.fgl.launcher.installer.Installer;
import fr.fendazo.fgl.launcher.installer.MinecraftInfos;
import fr.fendazo.fgl.launcher.ui.PanelManager;
import fr.fendazo.fgl.launcher.ui.panel.Panel;
import fr.fendazo.fgl.launcher.ui.panels.pages.content.ContentPanel;
import fr.fendazo.fgl.launcher.ui.panels.pages.content.NewsPane;
import fr.fendazo.fgl.launcher.ui.panels.pages.content.SettingsPane;
import fr.fendazo.fgl.launcher.util.PingHelper;
import fr.flowarg.flowupdater.FlowUpdater;
import fr.flowarg.flowupdater.download.DownloadList;
import fr.flowarg.flowupdater.download.IProgressCallback;
import fr.flowarg.flowupdater.download.Step;
import fr.flowarg.flowupdater.download.json.Mod;
import fr.flowarg.flowupdater.utils.UpdaterOptions;
import fr.flowarg.flowupdater.versions.VanillaVersion;
import fr.flowarg.flowupdater.versions.neoforge.NeoForgeVersion;
import fr.flowarg.flowupdater.versions.neoforge.NeoForgeVersionBuilder;
import fr.flowarg.openlauncherlib.NoFramework;
import fr.theshark34.openlauncherlib.minecraft.AuthInfos;
import fr.theshark34.openlauncherlib.minecraft.GameFolder;
import fr.theshark34.openlauncherlib.minecraft.GameInfos;
import fr.theshark34.openlauncherlib.minecraft.GameTweak;
import fr.theshark34.openlauncherlib.minecraft.GameType;
import fr.theshark34.openlauncherlib.minecraft.GameVersion;

import java.io.IOException;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * init must run before onShow or setPage, because they use newsButton and the stage and scene that
 * init works with.
 */
public class App extends Panel
{
    /**
     * Set while a download or game launch is under way, so the play click handler ignores further
     * clicks; only the failure paths clear it, because a successful launch ends with System.exit.
     */
    boolean isDownloading = false;

    GridPane topBar = new GridPane();
    GridPane content = new GridPane();

    GridPane sideMenu = new GridPane();
    GridPane navContent = new GridPane();

    GridPane progressGrid = new GridPane();

    ProgressBar progressBar;
    Text stepLabel;
    Text fileLabel;

    /**
     * Holds the navigation node that is currently highlighted; click handlers compare against it
     * by identity, so clicking the button of the page already shown does not rebuild that page.
     */
    Node activeLink = null;

    Button playButton;

    Button newsButton;
    Button statsButton;
    Button settingsButton;

    /**
     * updateServerInfo rebuilds this grid on every ping from the circles and labels below, which
     * init creates once and then reuses.
     */
    GridPane serverInfo;
    Circle offlineCircle;
    Circle onlineCircle;
    Text offlineLabel;
    Text playersLabel;
    Text pingLabel;

    /**
     * Both are read when App is constructed, so the Launcher instance must already hold its config
     * and directory at that point; dir is the game root passed to NoFramework.
     */
    Config config = Launcher.getInstance().getConfig();
    Path dir = Launcher.getInstance().getLauncherDir().toPath();

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getStylesheetPath() {
        // setPage adds this sheet after the current page's sheet, so both style the scene
        // together.
        return "css/app.css";
    }

    @Override
    public void init(PanelManager panelManager)
    {
        super.init(panelManager);
        // Turns the window into a resizable 1280x720 window centered on screen, which the user
        // cannot shrink below 854x600.
        panelManager.getStage().setResizable(true);
        panelManager.getStage().setMinWidth(854);
        panelManager.getStage().setMinHeight(600);
        panelManager.getStage().setWidth(1280);
        panelManager.getStage().setHeight(720);
        panelManager.getStage().centerOnScreen();

        setCanTakeAllSize(this.layout);

        // The top bar
        topBar.setBackground(new Background(new BackgroundFill(new Color(0.70588235294117647, 0.6274509803921569, 0.9607843137254902, 1), CornerRadii.EMPTY, Insets.EMPTY)));
        // The height is fixed at 70 so that, together with the 70-pixel avatar column, the avatar
        // sits in a square cell.
        topBar.setMinHeight(70);
        topBar.setMaxHeight(70);

        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setFillWidth(true);
        columnConstraints.setHgrow(Priority.ALWAYS);

        // Avatar
        String avatarUrl = "https://game.server.example/skin/{uuid}/head/{factor}"
            .replace("{uuid}", Launcher.getInstance().getUserInformations().uuid())
            .replace("{factor}", "6");
        // The head image URL is built by putting the user's UUID and a factor of 6 into the
        // template above. Smoothing is turned off so pixels are not blurred when the image is
        // scaled to 50 pixels high.
        ImageView avatar = new ImageView(avatarUrl);
        avatar.setFitHeight(50);
        avatar.setPreserveRatio(true);
        avatar.setSmooth(false);
        ColumnConstraints avatarColumnConstraints = new ColumnConstraints();
        avatarColumnConstraints.setMinWidth(70);
        avatarColumnConstraints.setMaxWidth(70);
        avatarColumnConstraints.setHalignment(HPos.CENTER);
        // These constraints become the top bar's only row constraints, so they center every node
        // in that row vertically, not only the avatar.
        RowConstraints avatarRowConstraints = new RowConstraints();
        avatarRowConstraints.setVgrow(Priority.ALWAYS);
        avatarRowConstraints.setFillHeight(true);
        avatarRowConstraints.setValignment(VPos.CENTER);
        topBar.add(avatar, 0, 0);

        // Username
        ColumnConstraints usernameLabelColumnConstraints = new ColumnConstraints();
        usernameLabelColumnConstraints.setMinWidth(230);
        usernameLabelColumnConstraints.setMaxWidth(230);
        usernameLabelColumnConstraints.setHalignment(HPos.LEFT);
        Text usernameLabel = new Text(Launcher.getInstance().getUserInformations().username());
        usernameLabel.setFont(Font.font("Helvetica", FontWeight.BOLD, FontPosture.REGULAR, 24));
        usernameLabel.setFill(Color.WHITE);
        topBar.add(usernameLabel, 1, 0);

        // Play button
        playButton = new Button("JOUER");
        playButton.setMaxHeight(40);
        playButton.setMinHeight(40);
        playButton.setBackground(new Background(new BackgroundFill(new Color(0.7843137254901961, 0.7058823529411765, 1, 1), new CornerRadii(10), Insets.EMPTY)));
        playButton.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 24));
        // setOnMouseClicked holds a single handler, so the handler set further down replaces this
        // empty one.
        playButton.setOnMouseClicked(e -> {});
        playButton.setTextFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1));
        playButton.setEffect(new DropShadow(8, new Color(0.70588235294117647, 0.6274509803921569, 0.9607843137254902, 0.70588235294117647)));
        // Hover swaps the fill and text color, and exit restores them; the values restored on exit
        // must match the ones set above, or the button will look different after the first hover.
        playButton.setOnMouseEntered(event -> {
            playButton.setBackground(new Background(new BackgroundFill(new Color(0.8235294117647058, 0.7450980392156863, 1, 1), new CornerRadii(10), Insets.EMPTY)));
            playButton.setTextFill(new Color(0.11764705882352941, 0.11764705882352941, 0.11764705882352941, 1));
        });
        playButton.setOnMouseExited(event -> {
            playButton.setBackground(new Background(new BackgroundFill(new Color(0.7843137254901961, 0.7058823529411765, 1, 1), new CornerRadii(10), Insets.EMPTY)));
            playButton.setTextFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1));
        });
        // While isDownloading is set, clicks do nothing; during a download the button is also
        // removed from the bar by showProgress.
        playButton.setOnMouseClicked(event -> {
            if (!this.isDownloading) this.play();
        });
        playButton.setTranslateX(40);
        topBar.add(playButton, 2, 0);

        // Progress (quand télécharge les modules etc)
        progressBar = new ProgressBar();
        progressBar.setMinHeight(15);
        progressBar.setMaxHeight(15);
        progressBar.getStyleClass().add("download-progress");
        // The bar's width follows the grid's width, and the update is deferred with runLater to a
        // later FX-thread turn. For example, a grid 400 wide gives a bar at least 340 wide, which
        // leaves 30 pixels on each side of the centered column.
        this.progressGrid.widthProperty().addListener(((observable, oldValue, newValue) -> Platform.runLater(() -> {
            progressBar.setMinWidth(progressGrid.getBoundsInParent().getWidth() - 60);
        })));
        stepLabel = new Text("");
        stepLabel.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 14));
        stepLabel.setFill(Color.WHITE);
        fileLabel = new Text("");
        fileLabel.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 14));
        fileLabel.setFill(Color.WHITE);

        ColumnConstraints progressColumnConstraints = new ColumnConstraints();
        progressColumnConstraints.setFillWidth(true);
        progressColumnConstraints.setHalignment(HPos.CENTER);
        progressColumnConstraints.setHgrow(Priority.ALWAYS);
        RowConstraints progressTextRowConstraints = new RowConstraints();
        // The bar row takes 40% and each text row 30% of the 60-pixel grid, which gives 24, 18 and
        // 18 pixels.
        progressTextRowConstraints.setPercentHeight(30);
        RowConstraints progressBarRowConstraints = new RowConstraints();
        progressBarRowConstraints.setPercentHeight(40);
        this.progressGrid.setMaxHeight(60);
        this.progressGrid.setMinHeight(60);
        this.progressGrid.add(progressBar, 0, 0);
        this.progressGrid.add(stepLabel, 0, 1);
        this.progressGrid.add(fileLabel, 0, 2);
        this.progressGrid.getColumnConstraints().add(progressColumnConstraints);
        // The same text-row constraint object is used for rows 1 and 2, so changing it changes
        // both rows.
        this.progressGrid.getRowConstraints().addAll(progressBarRowConstraints, progressTextRowConstraints, progressTextRowConstraints);

        // Déconnexion
        ColumnConstraints playButtonColumnConstraints = new ColumnConstraints();
        playButtonColumnConstraints.setHalignment(HPos.CENTER);
        playButtonColumnConstraints.setFillWidth(true);
        playButtonColumnConstraints.setHgrow(Priority.ALWAYS);
        Button logoutButton = new Button();
        FontAwesomeIconView logoutIcon = new FontAwesomeIconView(FontAwesomeIcon.SIGN_OUT);
        logoutIcon.setGlyphSize(20);
        logoutIcon.setFill(Color.WHITE);
        logoutButton.setGraphic(logoutIcon);
        logoutButton.setMinWidth(40);
        logoutButton.setMaxWidth(40);
        logoutButton.setMinHeight(40);
        logoutButton.setMaxHeight(40); // Taille
        logoutButton.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, new CornerRadii(10), Insets.EMPTY)));
        // Removes both stored tokens from the config and saves it, clears the in-memory user, then
        // replaces this panel with the login panel.
        logoutButton.setOnMouseClicked(event -> {
            config.remove("accessToken");
            config.remove("clientToken");
            config.save();
            Launcher.getInstance().setUserInformations(null);
            this.panelManager.showPanel(new Login());
        });
        logoutButton.setOnMouseEntered(event -> logoutButton.setBackground(new Background(new BackgroundFill(new Color(1, 1, 1, .2), new CornerRadii(10), Insets.EMPTY))));
        logoutButton.setOnMouseExited(event -> logoutButton.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, new CornerRadii(10), Insets.EMPTY))));
        logoutButton.setTranslateX(-15);
        topBar.add(logoutButton, 3, 0);

        // Ajout barre
        this.topBar.getColumnConstraints().addAll(avatarColumnConstraints, usernameLabelColumnConstraints, playButtonColumnConstraints, new ColumnConstraints());
        this.topBar.getRowConstraints().addAll(avatarRowConstraints);
        this.layout.add(this.topBar, 0, 0);

        // The main content (left menu, middle bar, content panel)
        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setFillHeight(true);
        rowConstraints.setVgrow(Priority.ALWAYS);
        RowConstraints contentRowConstraints = new RowConstraints();
        contentRowConstraints.setVgrow(Priority.ALWAYS);
        contentRowConstraints.setFillHeight(true);
        ColumnConstraints contentColumnConstraints = new ColumnConstraints();
        // Fixes the side menu column at 300 pixels, the same width given to each navigation button
        // below.
        contentColumnConstraints.setMinWidth(300);
        contentColumnConstraints.setMaxWidth(300);

        /*
            Menu à gauche
         */

        // Le fond du menu
        sideMenu.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1), CornerRadii.EMPTY, null)));
        ColumnConstraints sideMenuColumnConstraints = new ColumnConstraints();
        sideMenuColumnConstraints.setFillWidth(true);
        sideMenuColumnConstraints.setHgrow(Priority.ALWAYS);

        // Logo
        ImageView imageView = new ImageView(new Image("images/icon.png"));
        imageView.setFitWidth(240);
        this.setCenterH(imageView);
        imageView.setPreserveRatio(true);
        GridPane.setMargin(imageView, new Insets(20, 0, 20, 0));
        sideMenu.add(imageView, 0, 0);

        // Bouton news
        newsButton = new Button();
        FontAwesomeIconView newsIcon = new FontAwesomeIconView(FontAwesomeIcon.NEWSPAPER_ALT);
        newsIcon.setFill(Color.WHITE);
        newsIcon.setGlyphSize(25);
        newsButton.setGraphic(newsIcon);
        newsButton.setTextFill(Color.WHITE);
        newsButton.setText("Actualités");
        newsButton.setAlignment(Pos.CENTER_LEFT);
        newsButton.setMinWidth(300); newsButton.setMaxWidth(300);
        newsButton.setMinHeight(40); newsButton.setMaxHeight(40);
        newsButton.setFont(Font.font(20));
        newsButton.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));
        newsButton.setGraphicTextGap(10);
        // The 10-pixel left border starts transparent, and setPage only recolors it for the active
        // page. The width therefore never changes, and the label does not shift when the highlight
        // moves.
        newsButton.setBorder(new Border(new BorderStroke(Color.TRANSPARENT, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0, 0, 0, 10))));
        newsButton.setOnMouseClicked(event -> {
            if (this.activeLink != newsButton) this.setPage(new NewsPane(), newsButton);
        });
        newsButton.setOnMouseEntered(event -> newsButton.setBackground(new Background(new BackgroundFill(new Color(1, 1, 1, .2), CornerRadii.EMPTY, Insets.EMPTY))));
        newsButton.setOnMouseExited(event -> newsButton.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY))));
        sideMenu.add(newsButton, 0, 1);

        // Bouton stats
        statsButton = new Button();
        FontAwesomeIconView statsIcon = new FontAwesomeIconView(FontAwesomeIcon.KEYBOARD_ALT);
        statsIcon.setFill(Color.WHITE);
        statsIcon.setGlyphSize(25);
        statsButton.setGraphic(statsIcon);
        statsButton.setTextFill(Color.WHITE);
        statsButton.setText("Statistiques");
        statsButton.setAlignment(Pos.CENTER_LEFT);
        statsButton.setMinWidth(300); statsButton.setMaxWidth(300);
        statsButton.setMinHeight(40); statsButton.setMaxHeight(40);
        statsButton.setFont(Font.font(20));
        statsButton.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));
        statsButton.setGraphicTextGap(10);
        statsButton.setBorder(new Border(new BorderStroke(Color.TRANSPARENT, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0, 0, 0, 10))));
        statsButton.setOnMouseClicked(event -> {
            if (this.activeLink != statsButton) {}
        });
        statsButton.setOnMouseEntered(event -> statsButton.setBackground(new Background(new BackgroundFill(new Color(1, 1, 1, .2), CornerRadii.EMPTY, Insets.EMPTY))));
        statsButton.setOnMouseExited(event -> statsButton.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY))));
        sideMenu.add(statsButton, 0, 2);

        // Bouton paramètres
        settingsButton = new Button();
        FontAwesomeIconView settingsIcon = new FontAwesomeIconView(FontAwesomeIcon.GEARS);
        settingsIcon.setFill(Color.WHITE);
        settingsIcon.setGlyphSize(25);
        settingsButton.setGraphic(settingsIcon);
        settingsButton.setTextFill(Color.WHITE);
        settingsButton.setText("Paramètres");
        settingsButton.setAlignment(Pos.CENTER_LEFT);
        settingsButton.setMinWidth(300); settingsButton.setMaxWidth(300);
        settingsButton.setMinHeight(40); settingsButton.setMaxHeight(40);
        settingsButton.setFont(Font.font(20));
        settingsButton.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));
        settingsButton.setGraphicTextGap(10);
        settingsButton.setBorder(new Border(new BorderStroke(Color.TRANSPARENT, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0, 0, 0, 10))));
        settingsButton.setOnMouseClicked(event -> {
            if (this.activeLink != settingsButton) this.setPage(new SettingsPane(), settingsButton);
        });
        settingsButton.setOnMouseEntered(event -> settingsButton.setBackground(new Background(new BackgroundFill(new Color(1, 1, 1, .2), CornerRadii.EMPTY, Insets.EMPTY))));
        settingsButton.setOnMouseExited(event -> settingsButton.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY))));
        sideMenu.add(settingsButton, 0, 3);

        // These constraints are used for side-menu row 4, so the server info takes all height
        // below the buttons.
        RowConstraints serverInfoRowConstraints = new RowConstraints();
        serverInfoRowConstraints.setFillHeight(true);
        serverInfoRowConstraints.setVgrow(Priority.ALWAYS);

        // Server info
        this.serverInfo = new GridPane();
        RowConstraints serverInfoContentRowConstraints = new RowConstraints();
        serverInfoContentRowConstraints.setVgrow(Priority.ALWAYS);
        serverInfoContentRowConstraints.setFillHeight(true);
        // Bottom alignment keeps the status line at the foot of the side menu.
        serverInfoContentRowConstraints.setValignment(VPos.BOTTOM);
        this.serverInfo.getRowConstraints().add(serverInfoContentRowConstraints);

        // The translate offsets on these circles and labels only move them visually; grid layout
        // is computed without them.
        this.offlineCircle = new Circle();
        this.offlineCircle.setFill(new Color(1, 0.3, 0.3, 1));
        this.offlineCircle.setRadius(8);
        this.offlineCircle.setTranslateY(-11);
        this.offlineCircle.setTranslateX(10);

        this.onlineCircle = new Circle();
        this.onlineCircle.setFill(new Color(0.3, 1, 0.3, 1));
        this.onlineCircle.setRadius(8);
        this.onlineCircle.setTranslateY(-11);
        this.onlineCircle.setTranslateX(-15);

        this.offlineLabel = new Text("Le serveur est inaccessible");
        this.offlineLabel.setFill(Color.WHITE);
        this.offlineLabel.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 16));
        this.offlineLabel.setTranslateY(-10);
        this.offlineLabel.setTranslateX(15);

        this.playersLabel = new Text("");
        this.playersLabel.setFill(Color.WHITE);
        this.playersLabel.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 16));
        this.playersLabel.setTranslateY(-10);
        this.playersLabel.setTranslateX(10);

        this.pingLabel = new Text("");
        this.pingLabel.setFill(Color.WHITE);
        this.pingLabel.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 12));
        this.pingLabel.setTranslateY(-12);
        this.pingLabel.setTranslateX(-10);

        Timer timer = new Timer();
        // The task runs on the Timer's own thread: the first ping fires at once, then one fires
        // every 5000 ms at a fixed rate. An IOException from pingServer leaves ping null, which
        // updateServerInfo shows as offline.
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                PingHelper.PingResponse ping = null;
                try
                {
                    ping = PingHelper.pingServer();
                } catch (IOException ignored) {}
                updateServerInfo(ping);
            }
        }, 0, 5000);

        sideMenu.add(this.serverInfo, 0, 4);
        // Sets row constraints for rows 0 to 4: the logo and the three buttons keep their
        // preferred heights, and the server info row takes the rest.
        sideMenu.getRowConstraints().addAll(new RowConstraints(), new RowConstraints(), new RowConstraints(), new RowConstraints(), serverInfoRowConstraints);
        sideMenu.getColumnConstraints().addAll(sideMenuColumnConstraints);

        content.add(sideMenu, 0, 0);

        /*
            Barre séparateur
         */
        Pane separator = new Pane();
        separator.setMinWidth(3);
        separator.setMaxWidth(3);
        separator.setBackground(new Background(new BackgroundFill(new Color(0.70588235294117647, 0.6274509803921569, 0.9607843137254902, 1), CornerRadii.EMPTY, Insets.EMPTY)));
        content.add(separator, 1, 0);

        /*
            Partie de droite
         */
        ColumnConstraints navContentColumnConstraints = new ColumnConstraints();
        navContentColumnConstraints.setHgrow(Priority.ALWAYS);
        navContentColumnConstraints.setFillWidth(true);
        this.navContent.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1), CornerRadii.EMPTY, null)));
        content.add(navContent, 2, 0);
        content.getRowConstraints().addAll(contentRowConstraints);
        // Content columns are the 300-pixel side menu, the separator, and the page area, which
        // grows to fill the remaining width.
        content.getColumnConstraints().addAll(contentColumnConstraints, new ColumnConstraints(), navContentColumnConstraints);
        this.layout.add(content, 0, 1);

        this.layout.getColumnConstraints().addAll(columnConstraints);
        // Layout row 0 (the top bar) keeps its fixed 70-pixel height, and row 1 grows.
        this.layout.getRowConstraints().addAll(new RowConstraints(), rowConstraints);
    }

    /**
     * This method is called from the timer thread, so all node changes are posted to the FX
     * thread. Each call clears the children and column constraints first, so the offline and
     * online layouts never mix.
     */
    protected void updateServerInfo(PingHelper.PingResponse ping)
    {
        Platform.runLater(() -> {
            this.serverInfo.getChildren().clear();
            this.serverInfo.getColumnConstraints().clear();
            if (ping == null)
            {
                // Offline layout: the red circle in column 0 and the fixed message in column 1,
                // with default column constraints.
                this.serverInfo.add(this.offlineCircle, 0, 0);
                this.serverInfo.add(this.offlineLabel, 1, 0);
            }
            else
            {
                // For example, a response with 12 of 50 players and a 34 ms ping shows "12/50
                // connectés" and "34ms".
                this.playersLabel.setText(ping.onlinePlayers() + "/" + ping.maxPlayers() + " connectés");
                this.pingLabel.setText(ping.ping() + "ms");

                // The middle column grows and right-aligns, so the player count stays at the left
                // and the circle is pushed against the ping label in column 2.
                ColumnConstraints onlineCircleColumnConstraints = new ColumnConstraints();
                onlineCircleColumnConstraints.setHgrow(Priority.ALWAYS);
                onlineCircleColumnConstraints.setHalignment(HPos.RIGHT);
                onlineCircleColumnConstraints.setFillWidth(true);

                this.serverInfo.getColumnConstraints().addAll(new ColumnConstraints(), onlineCircleColumnConstraints, new ColumnConstraints());
                this.serverInfo.add(this.playersLabel, 0, 0);
                this.serverInfo.add(this.onlineCircle, 1, 0);
                this.serverInfo.add(this.pingLabel, 2, 0);
            }
        });
    }

    @Override
    public void onShow()
    {
        super.onShow();

        // Every time this panel is shown, it opens the news page with the news button highlighted.
        this.setPage(new NewsPane(), newsButton);
    }

    /**
     * This method moves the highlight from the previous navigation button to navButton and then
     * puts the page in the right area. A null panel only changes the highlight and empties the
     * area, and leaves the stylesheets as they are.
     */
    public void setPage(ContentPanel panel, Node navButton)
    {
        // The previous button goes back to the transparent border of the same width, so only its
        // color changes.
        if (this.activeLink != null && this.activeLink instanceof Button button)
        {
            button.setBorder(new Border(new BorderStroke(Color.TRANSPARENT, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0, 0, 0, 10))));
        }
        this.activeLink = navButton;
        if (this.activeLink != null && this.activeLink instanceof Button button)
        {
            button.setBorder(new Border(new BorderStroke(new Color(0.70588235294117647, 0.6274509803921569, 0.9607843137254902, 1), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(0, 0, 0, 10))));
        }
        this.navContent.getChildren().clear();
        if (panel != null)
        {
            this.navContent.getChildren().add(panel.getLayout());
            // The scene's sheets are replaced by the page's sheet followed by App's sheet. App's
            // rules are added last and so win ties of equal specificity.
            this.panelManager.getStage().getScene().getStylesheets().clear();
            if (panel.getStylesheetPath() != null)
                this.panelManager.getStage().getScene().getStylesheets().add(panel.getStylesheetPath());
            if (this.getStylesheetPath() != null)
                this.panelManager.getStage().getScene().getStylesheets().add(this.getStylesheetPath());
            // init and onShow run after the page's node is attached. Each click creates a new page
            // object, so they run again on every visit.
            panel.init(panelManager);
            panel.onShow();
        }
    }

    private void showPlayButton()
    {
        // Both swap methods use the same top bar cell (2,0). Removing a node that is absent does
        // nothing, so the call order is play followed by a restore.
        this.topBar.getChildren().remove(this.progressGrid);
        this.topBar.add(this.playButton, 2, 0);
    }

    private void showProgress()
    {
        this.topBar.getChildren().remove(this.playButton);
        this.topBar.add(this.progressGrid, 2, 0);
    }

    private void play()
    {
        // The flag is set first so a second click is ignored. Then the button is swapped out and
        // the labels are reset from any earlier attempt.
        this.isDownloading = true;
        this.showProgress();
        // -1 is JavaFX's indeterminate value, so the bar animates until the first download info
        // arrives.
        this.progressBar.setProgress(-1);
        this.stepLabel.setText("");
        this.fileLabel.setText("");
        Platform.runLater(() -> {
            // The download and the game launch run on a new thread so the FX thread stays
            // responsive; only UI changes are posted back to it with runLater.
            new Thread(this::update).start();
        });
    }

    /**
     * This method runs on the background thread started by play. It installs the game and mods,
     * checks the mods and then hands over to startGame. A thrown failure is logged and puts the
     * play button back.
     */
    public void update() {
        // The updater calls these callbacks from its own thread. stepTxt and percentTxt are only
        // read and written inside runLater, so all access to them happens on the FX thread.
        IProgressCallback callback = new IProgressCallback() {
            private final DecimalFormat decimalFormat = new DecimalFormat("#.#");
            private String stepTxt = "";
            private String percentTxt = "0.0%";

            public void step(Step step) {
                Platform.runLater(() -> {
                    // The library's step is mapped to a local label by constant name, so every
                    // Step name the updater reports must exist in StepInfo.
                    this.stepTxt = StepInfo.valueOf(step.name()).getDetails();
                    App.this.stepLabel.setText(String.format("%s (%s)", this.stepTxt, this.percentTxt));
                });
            }

            public void update(DownloadList.DownloadInfo info) {
                Platform.runLater(() -> {
                    // For example, 1234 of 10000 bytes gives 12.34, which "#.#" formats as
                    // "12.3%", and the bar is set to 0.1234. Exactly 512 of 2048 bytes gives
                    // "25%", because the pattern drops a zero decimal.
                    this.percentTxt = this.decimalFormat.format(info.getDownloadedBytes() * 100.0 / info.getTotalToDownloadBytes()) + "%";
                    App.this.stepLabel.setText(String.format("%s (%s)", this.stepTxt, this.percentTxt));
                    App.this.progressBar.setProgress((double) info.getDownloadedBytes() / info.getTotalToDownloadBytes());
                });
            }

            public void onFileDownloaded(Path path) {
                Platform.runLater(() -> {
                    // The launcher directory prefix is stripped so only the path inside it is
                    // shown, for example "...\mods\x.jar" on Windows.
                    App.this.fileLabel.setText("..." + path.toString().replace(Launcher.getInstance().getLauncherDir().getAbsolutePath(), ""));
                });
            }
        };

        try {
            // The mod list comes from the server's JSON. The same list is given to the NeoForge
            // builder and later to Installer.checkMods.
            List<Mod> mods = Mod.getModsFromJson("https://game.server.example/api/mods");
            VanillaVersion vanillaVersion = new VanillaVersion.VanillaVersionBuilder().withName(MinecraftInfos.GAME_VERSION).build();
            UpdaterOptions options = new UpdaterOptions.UpdaterOptionsBuilder().build();
            NeoForgeVersion forge = new NeoForgeVersionBuilder().withNeoForgeVersion(MinecraftInfos.FORGE_VERSION).withMods(mods).build();
            FlowUpdater updater = new FlowUpdater.FlowUpdaterBuilder().withVanillaVersion(vanillaVersion).withModLoaderVersion(forge).withLogger(Launcher.getInstance().getLogger()).withProgressCallback(callback).withUpdaterOptions(options).build();
            // This call blocks until the vanilla files, NeoForge and the mods are in the launcher
            // directory, reporting progress through the callback above.
            updater.update(Launcher.getInstance().getLauncherDir().toPath());
            // A failed check is turned into an exception so it takes the same recovery path as a
            // download failure.
            if (!Installer.checkMods(mods)) {
                throw new Exception("Couldn't check mods!");
            } else {
                // The game is started on this same background thread. startGame catches its own
                // exceptions, so they do not reach the catch below.
                this.startGame(updater.getVanillaVersion().getName());
            }
        } catch (Exception exception) {
            // The failure is logged twice, once through the launcher logger and once on standard
            // error. The UI is then restored on the FX thread, and showing an already visible
            // stage does nothing.
            Launcher.getInstance().getLogger().printStackTrace(exception);
            exception.printStackTrace();
            Platform.runLater(() -> {
                this.panelManager.getStage().show();
                this.showPlayButton();
                this.isDownloading = false;
            });
        }
    }

    public void startGame(String gameVersion)
    {
        // The game is described as a 1.13-or-later Forge-type version with no tweaks.
        GameInfos infos = new GameInfos("faylisia", true, new GameVersion(gameVersion, GameType.V1_13_HIGHER_FORGE), new GameTweak[0]);
        // The username, access token and UUID come from the signed-in user, and the other three
        // fields are empty strings.
        AuthInfos authInfos = new AuthInfos(
            Launcher.getInstance().getUserInformations().username(),
            Launcher.getInstance().getUserInformations().accessToken(),
            "",
            Launcher.getInstance().getUserInformations().uuid(),
            "",
            ""
        );
        try
        {
            // The JVM arguments for maxRam "2048" are -Xms256m, -Xmx2048M and -DsecurityToken
            // followed by the access token. GameFolder.FLOW_UPDATER matches the layout that update
            // installed into the launcher directory.
            NoFramework noFramework = new NoFramework(
                this.dir,
                authInfos,
                GameFolder.FLOW_UPDATER,
                Arrays.asList("-Xms256m", this.getRamArgsFromSaver(), "-DsecurityToken=" + Launcher.getInstance().getUserInformations().accessToken()),
                List.of()
            );

            // The stage is hidden before the launch. The error paths in this method and in update
            // put the play button back. JavaFX must not exit once its only window is hidden, or the
            // window could not be shown again.
            Platform.setImplicitExit(false);
            Platform.runLater(() -> this.panelManager.getStage().hide());
            // waitFor blocks this background thread until the game process ends. After that the
            // launcher exits, whatever the exit code, and it also exits if the wait is
            // interrupted.
            Process p = noFramework.launch(MinecraftInfos.GAME_VERSION, MinecraftInfos.FORGE_VERSION, NoFramework.ModLoader.NEO_FORGE);
            try { p.waitFor(); }
            catch (InterruptedException e) { e.printStackTrace(); }
            Platform.exit();
            System.exit(0);
        }
        catch (Exception exception)
        {
            // The failure is logged to standard error and through the launcher logger before the
            // window is restored.
            exception.printStackTrace();
            Launcher.getInstance().getLogger().printStackTrace(exception);
            // On the FX thread, after the hide posted above: the window comes back with the play
            // button.
            Platform.runLater(() -> {
                this.panelManager.getStage().show();
                this.showPlayButton();
                this.isDownloading = false;
            });
        }
    }

    /**
     * This method turns the saved maxRam value into a -Xmx argument. A missing or non-numeric
     * value falls back to 1024, which is written back and saved, so "abc" gives "-Xmx1024M" and
     * "3072" gives "-Xmx3072M".
     */
    public String getRamArgsFromSaver()
    {
        int val = 1024;
        try
        {
            // A missing key is sent to the same catch as a bad number, so both cases store the
            // default.
            if (config.get("maxRam") == null) throw new NumberFormatException();
            val = Integer.parseInt(config.get("maxRam"));
        }
        catch (NumberFormatException error)
        {
            config.set("maxRam", String.valueOf(val));
            config.save();
        }
        return "-Xmx" + val + "M";
    }

    public Button getNewsButton()
    {
        // This returns the button created in init, and returns null before init has run.
        return this.newsButton;
    }

    /**
     * This enum gives the text shown for each updater step. The step callback looks up these
     * constants by name, so they must match the library's Step constant names exactly.
     */
    public enum StepInfo {
        INTEGRATION("Loading integration..."),
        MOD_PACK("Downloading mod pack..."),
        READ("Reading json..."),
        DL_LIBS("Downloading libraries..."),
        DL_ASSETS("Downloading assets..."),
        EXTRACT_NATIVES("Extracting natives..."),
        MOD_LOADER("Installing selected mod loader..."),
        MODS("Downloading mods..."),
        EXTERNAL_FILES("Downloading external files..."),
        POST_EXECUTIONS("Running post executions..."),
        END("Finished!");

        private final String details;

        private StepInfo(final String details) {
            this.details = details;
        }

        public String getDetails() {
            return this.details;
        }
    }
}
