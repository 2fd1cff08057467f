package fr.fendazo.fgl.launcher.ui;

import fr.fendazo.fgl.launcher.Launcher;
import fr.fendazo.fgl.launcher.ui.panel.IPanel;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

public class PanelManager
{
    private final Launcher launcher;
    private final Stage stage;
    private final GridPane contentPane = new GridPane();

    public PanelManager(Launcher launcher, Stage stage)
    {
        this.launcher = launcher;
        this.stage = stage;
    }

    public void init()
    {
        this.stage.setTitle("Faylisia Launcher");
        this.stage.getIcons().add(new Image("images/icon.png"));
        this.stage.setScene(new Scene(this.contentPane));
        // App's ping Timer is not a daemon thread: closing the window ends the program.
        this.stage.setOnCloseRequest(event -> System.exit(0));
    }

    public void showPanel(IPanel panel)
    {
        this.launcher.getLogger().info("Showing panel " + panel.getClass().getSimpleName());
        // Each panel sets its size on a hidden window: a window manager keeps a shown one's size.
        this.stage.hide();
        this.contentPane.getChildren().clear();
        this.contentPane.getChildren().add(panel.getLayout());
        this.stage.getScene().getStylesheets().clear();
        if (panel.getStylesheetPath() != null) this.stage.getScene().getStylesheets().add(panel.getStylesheetPath());
        panel.init(this);
        panel.onShow();
        this.stage.show();
    }

    public Stage getStage()
    {
        return this.stage;
    }
}
