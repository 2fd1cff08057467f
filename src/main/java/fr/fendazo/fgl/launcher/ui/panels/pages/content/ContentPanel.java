package fr.fendazo.fgl.launcher.ui.panels.pages.content;

import fr.fendazo.fgl.launcher.ui.panel.Panel;

/**
 * A page shown in App's content area (App.setPage).
 */
public abstract class ContentPanel extends Panel {
}
