/*
 * Base for the launcher's screens. Each panel owns one GridPane layout. PanelManager.showPanel
 * puts that layout in its window, calls init with itself, then calls onShow. The alignment helpers
 * only set GridPane constraints on a node, so they take effect once that node sits in a GridPane.
 */
package fr.fendazo.fgl.launcher.ui.panel;

import fr.fendazo.fgl.launcher.Launcher;
import fr.fendazo.fgl.launcher.ui.PanelManager;
import fr.flowarg.flowlogger.ILogger;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public abstract class Panel implements IPanel, IMovable {
    /**
     * Fetched once per panel, when the panel is constructed, from the Launcher's shared instance.
     */
    protected final ILogger logger = Launcher.getInstance().getLogger();
    protected GridPane layout = new GridPane();
    /**
     * Null until init runs; showPanel sets it before calling onShow, so onShow overrides can use
     * it.
     */
    protected PanelManager panelManager;

    @Override
    public void init(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    @Override
    public GridPane getLayout() {
        return this.layout;
    }

    @Override
    public void onShow() {}

    /**
     * Lets the node grow in both directions to fill all the space its GridPane cell offers.
     */
    public void setCanTakeAllSize(Node node) {
        GridPane.setHgrow(node, Priority.ALWAYS);
        GridPane.setVgrow(node, Priority.ALWAYS);
    }

    @Override
    public void setLeft(Node node) {
        GridPane.setHalignment(node, HPos.LEFT);
    }

    @Override
    public void setRight(Node node) {
        GridPane.setHalignment(node, HPos.RIGHT);
    }

    @Override
    public void setTop(Node node) {
        GridPane.setValignment(node, VPos.TOP);
    }

    @Override
    public void setBottom(Node node) {
        GridPane.setValignment(node, VPos.BOTTOM);
    }

    @Override
    public void setBaseLine(Node node) {
        GridPane.setValignment(node, VPos.BASELINE);
    }

    @Override
    public void setCenterH(Node node) {
        GridPane.setHalignment(node, HPos.CENTER);
    }

    @Override
    public void setCenterV(Node node) {
        GridPane.setValignment(node, VPos.CENTER);
    }
}
