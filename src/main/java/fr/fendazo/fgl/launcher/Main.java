/*
 * Program entry point that hands the command-line arguments to JavaFX, which starts the Launcher
 * application.
 */
package fr.fendazo.fgl.launcher;

import javafx.application.Application;

public class Main
{
    public static void main(String[] args)
    {
        Application.launch(Launcher.class, args);
    }
}
