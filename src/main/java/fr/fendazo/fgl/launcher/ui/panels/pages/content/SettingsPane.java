/*
 * Builds the settings page: the same title-and-scroll-pane frame as the news page, holding one row
 * with a label, a slider for the maximum RAM in gigabytes, and a value label. The slider's range
 * comes from the machine's total memory read through OSHI. Changes are written to the
 * configuration key "maxRam" as a whole number of megabytes and saved at once. init registers the
 * slider listener before applying the stored value, so loading a value updates the label through
 * the same path as user input.
 */
package fr.fendazo.fgl.launcher.ui.panels.pages.content;

import fr.fendazo.fgl.launcher.Launcher;
import fr.fendazo.fgl.launcher.configuration.Config;
import fr.fendazo.fgl.launcher.ui.PanelManager;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

public class SettingsPane extends ContentPanel {

    /**
     * Read when the panel is constructed, so the Launcher instance must already have its
     * configuration by then.
     */
    private final Config config = Launcher.getInstance().getConfig();

    ScrollPane scrollPane;
    GridPane gridPane;

    @Override
    public String getName() {
        return "settings";
    }

    @Override
    public String getStylesheetPath() {
        return "css/content/settings.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        super.init(panelManager);

        setCanTakeAllSize(layout);
        layout.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1.0), CornerRadii.EMPTY, Insets.EMPTY)));

        //Creating layouts
        ColumnConstraints columnConstraints = new ColumnConstraints();
        columnConstraints.setHgrow(Priority.ALWAYS);
        columnConstraints.setFillWidth(true);

        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setVgrow(Priority.ALWAYS);
        rowConstraints.setFillHeight(true);

        gridPane = new GridPane();
        gridPane.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1.0),CornerRadii.EMPTY, Insets.EMPTY)));

        scrollPane = new ScrollPane(gridPane);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scrollPane.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1.0),CornerRadii.EMPTY, Insets.EMPTY)));

        gridPane.setVgap(15);
        gridPane.setPadding(new Insets(20,20,20,20));

        ColumnConstraints settingsColumnConstraints = new ColumnConstraints();
        settingsColumnConstraints.setFillWidth(true);
        settingsColumnConstraints.setHalignment(HPos.CENTER);
        settingsColumnConstraints.setHgrow(Priority.ALWAYS);
        gridPane.getColumnConstraints().add(settingsColumnConstraints);

        Text titleText = new Text("PARAMÈTRES");
        TextFlow titleTextFlow = new TextFlow(titleText);
        titleText.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 28));
        titleText.setFill(Color.WHITE);
        titleText.setTextAlignment(TextAlignment.CENTER);
        titleTextFlow.setPadding(new Insets(10,0,50,0));
        titleTextFlow.setTextAlignment(TextAlignment.CENTER);

        //Horizontal offset for the title
        titleText.setTranslateX(17.92);

        gridPane.add(titleTextFlow, 0, 0);

        GridPane settingsPane = new GridPane();
        settingsPane.setHgap(15);
        settingsPane.setVgap(15);

        Text ramSelectorText = new Text("Mémoire Ram Maximum");
        TextFlow ramSelectorTextFlow = new TextFlow(ramSelectorText);
        ramSelectorText.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 18));
        ramSelectorText.setFill(Color.WHITE);
        ramSelectorText.setTextAlignment(TextAlignment.LEFT);

        Text ramSelectorValue = new Text();
        ramSelectorValue.setFill(Color.WHITE);
        ramSelectorValue.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 18));
        ramSelectorValue.setTextAlignment(TextAlignment.LEFT);

        SystemInfo systemInfo = new SystemInfo();
        // OSHI reports total physical memory in bytes.
        GlobalMemory memory = systemInfo.getHardware().getMemory();

        Slider ramSelectorSlider = new Slider();
        ramSelectorSlider.setMin(1);
        // The maximum is whole gigabytes, truncated: 17179869184 bytes / 1024^3 gives 16, and 15.8
        // gives 15.
        ramSelectorSlider.setMax((int)(memory.getTotal()/Math.pow(1024,3)));
        ramSelectorSlider.setMinWidth(180);
        ramSelectorSlider.setMaxWidth(180);
        // A major tick every 0.5 with snapping makes dragging settle on half-gigabyte steps. The
        // block increment gives the same step for keyboard moves.
        ramSelectorSlider.setBlockIncrement(0.5);
        ramSelectorSlider.setMinorTickCount(0);
        ramSelectorSlider.setMajorTickUnit(0.5);
        ramSelectorSlider.setSnapToTicks(true);
        ramSelectorSlider.getStyleClass().add("ram_selector_slider");

        // Registered before the loaded value is applied below, so that setValue call also goes
        // through this listener when it changes the value.
        ramSelectorSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Only values on a half-gigabyte step are saved, and each one is converted to
            // megabytes, for example 2.5 becomes 2560. The label always updates, rounded to the
            // nearest 0.5: 2.3 gives round(4.6) = 5, shown as "2.5Go".
            if(newValue.doubleValue() % 0.5 == 0) {
                config.set("maxRam", String.valueOf((int)(newValue.doubleValue() * 1024)));
                config.save();
            }
            ramSelectorValue.setText(Math.round(newValue.doubleValue() * 2) / 2.0 + "Go");
        });

        // The default is 1024 MB. A missing key is sent to the same catch as a non-numeric one by
        // throwing NumberFormatException; either way 1024 is written and saved. The stored
        // megabytes become gigabytes for the slider: 4096 gives 4.0. A stored 3000 gives about
        // 2.93, which is not a half step, so the listener saves nothing and the label shows
        // "3.0Go".
        int val = 1024;
        try {
            if(config.get("maxRam") == null) throw new NumberFormatException();
            val = Integer.parseInt(config.get("maxRam"));
        }catch (NumberFormatException error) {
            config.set("maxRam", String.valueOf(val));
            config.save();
        }
        ramSelectorSlider.setValue(val / 1024.0);
        // setMin already put the slider at 1, so a value of 1 fires no change: the label is set
        // here too.
        ramSelectorValue.setText(Math.round(ramSelectorSlider.getValue() * 2) / 2.0 + "Go");

        // The label, slider and value take columns 0, 1 and 2 of one row. This row sits in grid
        // row 1, below the title.
        settingsPane.add(ramSelectorTextFlow, 0, 0);
        settingsPane.add(ramSelectorSlider, 1, 0);
        settingsPane.add(ramSelectorValue, 2, 0);
        gridPane.add(settingsPane, 0, 1);

        //Finishing setting layouts
        scrollPane.setFitToWidth(true);
        layout.getColumnConstraints().add(columnConstraints);
        layout.getRowConstraints().add(rowConstraints);
        layout.add(scrollPane, 0, 0);

        // As on the news page, the grid's minimum height follows the scroll pane's height minus 2,
        // so the background fills the visible area.
        scrollPane.heightProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> gridPane.setMinHeight(scrollPane.getBoundsInParent().getHeight()-2));
        });
    }
}
