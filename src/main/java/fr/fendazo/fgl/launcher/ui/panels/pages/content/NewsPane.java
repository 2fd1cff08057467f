/*
 * Builds the scrollable news page: the constructor fetches the news records once, and init lays
 * out a title plus one bordered card per record inside a ScrollPane that fills the panel. Each
 * card stacks title, description and date in a text pane. The text pane's width is kept at a
 * percentage of the card width by a width listener. A height listener on the scroll pane keeps the
 * inner grid at least as tall as the visible area. Because init only reads the array the
 * constructor filled, a failed fetch leaves a page with the title and no cards.
 */
package fr.fendazo.fgl.launcher.ui.panels.pages.content;

import fr.fendazo.fgl.launcher.Launcher;
import fr.fendazo.fgl.launcher.news.NewsGetter;
import fr.fendazo.fgl.launcher.news.RNews;
import fr.fendazo.fgl.launcher.ui.PanelManager;
import fr.fendazo.fgl.launcher.util.TextHelper;

import java.io.IOException;

import javafx.application.Platform;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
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

public class NewsPane extends ContentPanel {

    /**
     * Filled once by the constructor and only read by init; each element becomes one card in grid
     * row index+1.
     */
    RNews[] news;

    ScrollPane scrollPane;
    GridPane gridPane;

    /**
     * The fetch runs while the panel is constructed, before init. On IOException the exception is
     * logged, not rethrown, and the array is left empty, so the card loop adds nothing.
     */
    public NewsPane() {
        try {
            news = NewsGetter.getNews();
        } catch (IOException e) {
            news = new RNews[0];
            Launcher.getInstance().getLogger().printStackTrace(e);
        }
    }

    @Override
    public String getName() {
        return "news";
    }

    @Override
    public String getStylesheetPath() {
        return "css/content/news.css";
    }

    @Override
    public void init(PanelManager panelManager) {
        // The layout field and setCanTakeAllSize used below come from ContentPanel; super.init
        // runs before the layout is touched.
        super.init(panelManager);

        setCanTakeAllSize(layout);
        layout.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1.0), CornerRadii.EMPTY, Insets.EMPTY)));

        //Creating layouts
        ColumnConstraints columnConstraints = new ColumnConstraints();
        // These two constraints go on the outer layout (see the end of init), giving its single
        // cell, which holds the scroll pane, all the space it can take.
        columnConstraints.setHgrow(Priority.ALWAYS);
        columnConstraints.setFillWidth(true);

        RowConstraints rowConstraints = new RowConstraints();
        rowConstraints.setVgrow(Priority.ALWAYS);
        rowConstraints.setFillHeight(true);

        gridPane = new GridPane();
        gridPane.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1.0),CornerRadii.EMPTY, Insets.EMPTY)));

        // No horizontal bar; together with setFitToWidth(true) further down, the grid's width
        // follows the viewport, so cards fit the width instead of scrolling sideways.
        scrollPane = new ScrollPane(gridPane);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        scrollPane.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1.0),CornerRadii.EMPTY, Insets.EMPTY)));

        gridPane.setVgap(15);
        gridPane.setPadding(new Insets(20,20,20,20));

        ColumnConstraints newsColumnConstraints = new ColumnConstraints();
        newsColumnConstraints.setFillWidth(true);
        // The single column centers its content, so a card narrower than the column, for example
        // one capped by max_width, sits in the middle.
        newsColumnConstraints.setHalignment(HPos.CENTER);
        newsColumnConstraints.setHgrow(Priority.ALWAYS);
        gridPane.getColumnConstraints().add(newsColumnConstraints);

        Text titleText = new Text("ACTUALITÉS");
        TextFlow titleTextFlow = new TextFlow(titleText);
        titleText.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 28));
        titleText.setFill(Color.WHITE);
        titleText.setTextAlignment(TextAlignment.CENTER);
        titleTextFlow.setPadding(new Insets(10,0,50,0));
        titleTextFlow.setTextAlignment(TextAlignment.CENTER);

        //Horizontal offset for the title
        titleText.setTranslateX(17.92);

        // The title takes row 0, which is why cards are placed from row 1.
        gridPane.add(titleTextFlow, 0, 0);

        for(int i = 0; i < news.length; i++) {
            RNews newsIn = news[i];

            GridPane newsPane = new GridPane();
            // The width cap is applied only for a positive max_width; 0 or less leaves the card
            // filling the column.
            if(newsIn.layout().max_width() > 0) newsPane.setMaxWidth(newsIn.layout().max_width());
            newsPane.setHgap(15);
            newsPane.setBorder(new Border(new BorderStroke(new Color(0.7058823529411765, 0.6274509803921569, 0.9607843137254902, 1.0), BorderStrokeStyle.SOLID, CornerRadii.EMPTY, new BorderWidths(3.0))));
            // The height has a floor of 120: a min_height of 80 gives 120, while 200 gives 200.
            newsPane.setMinHeight(Math.max(newsIn.layout().min_height(), 120));
            newsPane.setPadding(new Insets(10));

            // The image string is placed as-is inside url("...") in an inline style, with the
            // picture centered and scaled to cover the card. A null image sets no style.
            if(newsIn.layout().image() != null) newsPane.setStyle("-fx-background-image: url(\"" + newsIn.layout().image() + "\");-fx-background-position: center center;-fx-background-size: cover;");

            ColumnConstraints paneInColumnConstraints = new ColumnConstraints();
            paneInColumnConstraints.setHgrow(Priority.ALWAYS);
            // The layout's alignment positions the text pane inside the card's column. This shows
            // when the listener below makes the text pane narrower than the card.
            paneInColumnConstraints.setHalignment(newsIn.layout().getTextAlignment());
            paneInColumnConstraints.setFillWidth(true);

            RowConstraints paneInRowConstraints = new RowConstraints();
            paneInRowConstraints.setFillHeight(true);
            paneInRowConstraints.setVgrow(Priority.ALWAYS);

            newsPane.getColumnConstraints().addAll(paneInColumnConstraints);
            newsPane.getRowConstraints().addAll(paneInRowConstraints);

            // The text pane has three rows: title, description and date. Only the middle row
            // grows, so extra card height goes to the description and the date stays at the
            // bottom.
            GridPane textPane = new GridPane();
            ColumnConstraints textPaneColumnConstraints = new ColumnConstraints();
            textPaneColumnConstraints.setFillWidth(true);
            textPaneColumnConstraints.setHgrow(Priority.ALWAYS);

            Text title = new Text(newsIn.title().text());
            // Color.web throws on a string it cannot parse, which would stop init partway through
            // the loop.
            title.setFill(Color.web(newsIn.title().color()));
            title.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, newsIn.title().size()));

            TextFlow titleFlow = new TextFlow(title);
            titleFlow.setTextAlignment(TextAlignment.CENTER);

            Text description = new Text(newsIn.description().text());
            description.setFill(Color.web(newsIn.description().color()));
            description.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, newsIn.description().size()));

            TextFlow descriptionFlow = new TextFlow(description);
            descriptionFlow.setTextAlignment(TextAlignment.JUSTIFY);

            Text date = new Text(TextHelper.dateFormatFromEpoch(newsIn.epoch_millis()));
            date.setFill(new Color(0.7843137254901961, 0.7843137254901961, 0.7843137254901961, 1.0));
            date.setFont(Font.font("Helvetica", FontWeight.NORMAL, FontPosture.REGULAR, 12));

            TextFlow dateFlow = new TextFlow(date);
            dateFlow.setTextAlignment(TextAlignment.LEFT);
            dateFlow.setPadding(new Insets(5, 0, 0, 0));

            RowConstraints descConstraints = new RowConstraints();
            descConstraints.setFillHeight(true);
            descConstraints.setVgrow(Priority.ALWAYS);

            textPane.getColumnConstraints().addAll(textPaneColumnConstraints);
            textPane.getRowConstraints().addAll(new RowConstraints(), descConstraints, new RowConstraints());

            textPane.add(titleFlow, 0, 0);
            textPane.add(descriptionFlow, 0, 1);
            textPane.add(dateFlow, 0, 2);
            newsPane.add(textPane, 0, 0);
            // The card goes one row below its index because the page title holds row 0.
            gridPane.add(newsPane, 0, i+1);

            // Min and max are set to the same value, so the text pane's width is exactly
            // text_percentage percent of the card. For an 800-wide card with 60, the width is
            // 800/100*60 = 480. The listener fires only when the width changes, starting with the
            // first layout of the card. The resize is deferred with Platform.runLater so it runs
            // after the change notification.
            newsPane.widthProperty().addListener((observable, oldValue, newValue) -> {
               Platform.runLater(() -> {
                   textPane.setMaxWidth(newValue.doubleValue()/100*newsIn.layout().text_percentage());
                   textPane.setMinWidth(newValue.doubleValue()/100*newsIn.layout().text_percentage());
               });
            });
        }

        //Finishing setting layouts
        scrollPane.setFitToWidth(true);
        layout.getColumnConstraints().add(columnConstraints);
        layout.getRowConstraints().add(rowConstraints);
        layout.add(scrollPane, 0, 0);

        // Whenever the scroll pane's height changes, the grid's minimum height becomes the scroll
        // pane's bounds height minus 2, for example 600 gives 598. With few cards, the grid and
        // its background still fill the visible area.
        scrollPane.heightProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> gridPane.setMinHeight(scrollPane.getBoundsInParent().getHeight()-2));
        });
    }
}
