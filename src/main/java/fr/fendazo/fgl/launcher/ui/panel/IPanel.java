/*
 * Contract for a screen: init receives the PanelManager, getLayout supplies its GridPane, onShow
 * and getName complete it, and getStylesheetPath defaults to null.
 */
package fr.fendazo.fgl.launcher.ui.panel;

import fr.fendazo.fgl.launcher.ui.PanelManager;

import javafx.scene.layout.GridPane;

public interface IPanel {
    public void init(PanelManager panelManager);
    public GridPane getLayout();
    public void onShow();
    public String getName();

    default String getStylesheetPath() {
        return null;
    }
}
