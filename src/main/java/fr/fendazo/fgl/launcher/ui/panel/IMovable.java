/*
 * Declares seven setters that each take a JavaFX Node and are named for edge, baseline or centered
 * placement of that node.
 */
package fr.fendazo.fgl.launcher.ui.panel;

import javafx.scene.Node;

public interface IMovable {
    public void setLeft(final Node node);
    public void setRight(final Node node);
    public void setTop(final Node node);
    public void setBottom(final Node node);
    public void setBaseLine(final Node node);
    public void setCenterH(final Node node);
    public void setCenterV(final Node node);
}
