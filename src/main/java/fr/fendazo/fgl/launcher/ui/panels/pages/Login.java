/*
 * Builds a fixed 450 by 750 login screen on a GridPane, with an icon that grows into place, email
 * and password fields, red error text and a button that fades in. Clicking the button calls
 * authenticateMS. If both fields are non-blank and no login is running, it puts a spinning loader
 * in the button and posts the credentials as JSON from a background thread. A 200 reply stores the
 * token in the config, sets the user informations on the Launcher and shows the App panel. A 401,
 * any other code or an exception shows an error and restores the button. The isLogging flag and
 * loginBtnOpacity are shared by the click handler, the transitions and the worker thread's
 * runLater callbacks.
 */
package fr.fendazo.fgl.launcher.ui.panels.pages;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import fr.fendazo.fgl.launcher.Launcher;
import fr.fendazo.fgl.launcher.configuration.Config;
import fr.fendazo.fgl.launcher.configuration.UserInformations;
import fr.fendazo.fgl.launcher.request.BodyType;
import fr.fendazo.fgl.launcher.request.Request;
import fr.fendazo.fgl.launcher.request.RequestMethod;
import fr.fendazo.fgl.launcher.ui.PanelManager;
import fr.fendazo.fgl.launcher.ui.panel.Panel;

import javafx.animation.Transition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.util.Duration;

public class Login extends Panel {
    /**
     * Read from the Launcher singleton when the panel is constructed; a successful login writes
     * accessToken into it and saves it.
     */
    private final Config config = Launcher.getInstance().getConfig();
    private final TextField emailField = new TextField();
    private final PasswordField passwordField = new PasswordField();
    private final Button loginBtn = new Button();
    private final ImageView icon = new ImageView();
    private final Text errorText = new Text();
    /**
     * Alpha from 0 to 1 applied to the button's background, text and shadow; it starts at 0 so the
     * button is invisible until the fade transition raises it, and the hover handlers reuse the
     * current value so hovering mid-fade keeps the partial opacity.
     */
    private float loginBtnOpacity = 0f;
    /**
     * Lets the fade transition repaint with the hover palette while the mouse is over the button.
     */
    private boolean loginBtnHovered = false;
    /**
     * Blocks a second request while one is running; it is reset only on the failure paths, and
     * stays true after a success because the panel is replaced.
     */
    private boolean isLogging = false;

    @Override
    public void init(PanelManager panelManager) {
        super.init(panelManager);

        // The stage size and minimum size are both pinned to 450 by 750, matching the clamped
        // layout size below.
        panelManager.getStage().setResizable(false);
        panelManager.getStage().setHeight(750);
        panelManager.getStage().setWidth(450);
        panelManager.getStage().setMinHeight(750);
        panelManager.getStage().setMinWidth(450);
        panelManager.getStage().centerOnScreen();

        layout.setBackground(new Background(new BackgroundFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, 1), CornerRadii.EMPTY, null)));
        layout.setMinHeight(750);
        layout.setMaxHeight(750);
        layout.setMinWidth(450);
        layout.setMaxWidth(450);

        // A URL string without a scheme is resolved by JavaFX against the classpath.
        icon.setImage(new Image("images/icon rounded.png"));
        icon.setPreserveRatio(true);
        // Starts at 1 rather than 0 because a fitHeight of 0 or less makes JavaFX show the image
        // at its natural size, which would flash the full icon before the grow animation.
        icon.setFitHeight(1);
        setTop(icon);
        setCenterH(icon);
        // Grow the icon into place
        new Transition() {
            {
                // The instance initializer sets the duration and starts playback at once; no
                // reference is kept, so this animation cannot be stopped from elsewhere.
                this.setCycleDuration(Duration.seconds(1.5));
                this.play();
            }
            @Override
            protected void interpolate(double v) {
                // v runs from 0 to 1 and translateY + height/2 stays at 200, so the icon grows
                // about a fixed center: v=0 gives height 0 and offset 200, v=0.5 gives 150 and
                // 125, and v=1 gives 300 and 50.
                icon.setFitHeight(300*v);
                icon.setTranslateY(200 - ((300*v)/2));
            }
        };
        RowConstraints rowConstraints = new RowConstraints();
        // Reserves 300 px for row 0 so the icon at full size fits without pushing the fields down
        // as it grows.
        rowConstraints.setMinHeight(300);
        layout.getRowConstraints().add(rowConstraints);
        layout.add(icon, 0,0);

        emailField.setPromptText("Email");
        setCanTakeAllSize(emailField);
        setCenterH(emailField);
        setCenterV(emailField);
        emailField.setMaxWidth(300);
        emailField.setMaxHeight(50);
        emailField.setBackground(new Background(new BackgroundFill(new Color(0.9411764705882353, 0.9411764705882353, 0.9411764705882353, 1), new CornerRadii(10), Insets.EMPTY)));
        emailField.setFont(Font.font("Consolas", FontWeight.NORMAL, 18));
        emailField.setTranslateY(0);

        passwordField.setPromptText("Mot de passe");
        setCanTakeAllSize(passwordField);
        setCenterH(passwordField);
        setCenterV(passwordField);
        passwordField.setMaxWidth(300);
        passwordField.setMaxHeight(50);
        passwordField.setBackground(new Background(new BackgroundFill(new Color(0.9411764705882353, 0.9411764705882353, 0.9411764705882353, 1), new CornerRadii(10), Insets.EMPTY)));
        passwordField.setFont(Font.font("Consolas", FontWeight.NORMAL, 18));
        // The negative offsets on the password field, error text and button pull those rows up to
        // close the gaps between grid rows.
        passwordField.setTranslateY(-40);

        layout.add(emailField, 0, 1);
        layout.add(passwordField, 0, 2);

        setCanTakeAllSize(errorText);
        setCenterH(errorText);
        setCenterV(errorText);
        errorText.setTextAlignment(TextAlignment.CENTER);
        // Wraps at the same 300 px as the fields, so long error messages break onto several lines.
        errorText.setWrappingWidth(300);
        errorText.setFont(Font.font("Consolas", FontWeight.NORMAL, 18));
        errorText.setTranslateY(-40);
        errorText.setFill(Color.RED);
        layout.add(errorText, 0, 3);

        setCanTakeAllSize(loginBtn);
        setCenterH(loginBtn);
        setCenterV(loginBtn);
        loginBtn.setMaxWidth(300);
        loginBtn.setMaxHeight(50);
        loginBtn.setMinHeight(50);
        loginBtn.setTranslateY(-50);
        // loginBtnOpacity is still 0 here, so the background, text and shadow all start fully
        // transparent.
        loginBtn.setBackground(new Background(new BackgroundFill(new Color(0.9921568627450981, 0.8117647058823529, 0.9529411764705882, loginBtnOpacity), new CornerRadii(10), Insets.EMPTY)));
        loginBtn.setText("CONNEXION");
        loginBtn.setFont(Font.font("Consolas", FontWeight.BOLD, FontPosture.REGULAR, 24));
        loginBtn.setOnMouseClicked(e -> authenticateMS());
        loginBtn.setTextFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, loginBtnOpacity));
        // Shadow alpha is 180/255 scaled by the opacity, about 0.706 at full opacity and 0 at the
        // start.
        loginBtn.setEffect(new DropShadow(8, new Color(0.9921568627450981, 0.8117647058823529, 0.9529411764705882, (180 * loginBtnOpacity) / 255.0)));
        loginBtn.setOnMouseEntered(event -> {
            loginBtnHovered = true;
            // Hover uses a lighter pink background and a slightly lighter text color; the exit
            // handler below restores the normal pair, both at the current opacity.
            loginBtn.setBackground(new Background(new BackgroundFill(new Color(1, 0.8509803921568627, 0.9921568627450981, loginBtnOpacity), new CornerRadii(10), Insets.EMPTY)));
            loginBtn.setTextFill(new Color(0.11764705882352941, 0.11764705882352941, 0.11764705882352941, loginBtnOpacity));
        });
        loginBtn.setOnMouseExited(event -> {
            loginBtnHovered = false;
            loginBtn.setBackground(new Background(new BackgroundFill(new Color(0.9921568627450981, 0.8117647058823529, 0.9529411764705882, loginBtnOpacity), new CornerRadii(10), Insets.EMPTY)));
            loginBtn.setTextFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, loginBtnOpacity));
        });

        // Fade the login button in
        new Transition() {
            {
                this.setCycleDuration(Duration.seconds(1.5));
                this.play();
            }
            @Override
            protected void interpolate(double v) {
                // Stored so the hover handlers and the loader read the same alpha, which reaches 1
                // after 1.5 s.
                loginBtnOpacity = (float) v;
                // Repaints in whichever palette matches the hover state, so a hover that begins
                // mid-fade is not overwritten with the normal colors on the next frame.
                if(loginBtnHovered) {
                    loginBtn.setBackground(new Background(new BackgroundFill(new Color(1, 0.8509803921568627, 0.9921568627450981, loginBtnOpacity), new CornerRadii(10), Insets.EMPTY)));
                    loginBtn.setTextFill(new Color(0.11764705882352941, 0.11764705882352941, 0.11764705882352941, loginBtnOpacity));
                } else {
                    loginBtn.setBackground(new Background(new BackgroundFill(new Color(0.9921568627450981, 0.8117647058823529, 0.9529411764705882, loginBtnOpacity), new CornerRadii(10), Insets.EMPTY)));
                    loginBtn.setTextFill(new Color(0.0784313725490196, 0.0784313725490196, 0.0784313725490196, loginBtnOpacity));
                }
                loginBtn.setEffect(new DropShadow(8, new Color(0.9921568627450981, 0.8117647058823529, 0.9529411764705882, (180 * loginBtnOpacity) / 255.0)));
            }
        };
        layout.add(loginBtn, 0, 4);
    }

    @Override
    public String getName() {
        return null;
    }

    public void authenticateMS() {
        String email = emailField.getText();
        String password = passwordField.getText();
        // Blank input, including whitespace only, is ignored silently, with no error message.
        if(!email.isBlank() && !password.isBlank()) {
            if(!this.isLogging) {
                this.isLogging = true;
                // The loader is an outer circle in the text color, an 80 degree white wedge and a
                // smaller inner circle in the background color stacked on top, which leaves a ring
                // with a moving bright segment.
                Circle outsideCircle = new Circle(15);
                outsideCircle.setFill(loginBtn.getTextFill());
                Arc indicator = new Arc();
                indicator.setType(ArcType.ROUND);
                indicator.setRadiusX(15);
                indicator.setRadiusY(15);
                indicator.setLength(80);
                indicator.setFill(Color.WHITE);
                Circle insideCircle = new Circle(12);
                // The first fill is taken because the setBackground calls in init always give the
                // button exactly one fill.
                insideCircle.setFill(loginBtn.getBackground().getFills().get(0).getFill());
                Group loaderGroup = new Group(outsideCircle, indicator, insideCircle);
                // Spinning loader shown in the button while the request runs
                Transition transition = new Transition() {
                    {
                        // With an INDEFINITE duration it runs until stop is called; the angle
                        // advances 1 degree per frame rather than following v.
                        this.setCycleDuration(Duration.INDEFINITE);
                    }

                    @Override
                    protected void interpolate(double v) {
                        indicator.setStartAngle(indicator.getStartAngle() + 1);
                        // Colors are re-read every frame so the loader follows hover changes and
                        // the fade-in opacity.
                        insideCircle.setFill(loginBtn.getBackground().getFills().get(0).getFill());
                        indicator.setFill(new Color(1,1,1, loginBtnOpacity));
                        outsideCircle.setFill(loginBtn.getTextFill());
                    }
                };
                transition.play();
                loginBtn.setText("");
                loginBtn.setGraphic(loaderGroup);
                // The network call runs off the JavaFX thread so the UI keeps animating; every UI
                // change from here goes through Platform.runLater.
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        Request request = new Request("https://auth.example/api/login");
                        request.setMethod(RequestMethod.POST);
                        request.setBodyType(BodyType.JSON);
                        JsonObject json = new JsonObject();
                        json.addProperty("email", email);
                        json.addProperty("password", password);
                        // Gson builds the body {"email": ..., "password": ...} and escapes any
                        // quotes in the values.
                        request.setBody(new Gson().toJson(json));
                        try {
                            request.execute();
                            if(request.getResponseCode() == 200) {
                                // The reply must hold token, username and uuid; if a member is
                                // missing, get returns null and getAsString throws, which lands in
                                // the catch below.
                                JsonObject response = new Gson().fromJson(request.getResponse(), JsonObject.class);
                                config.set("accessToken", response.get("token").getAsString());
                                // The token is saved before switching panels, so it is persisted
                                // even if showing App fails.
                                config.save();
                                Launcher.getInstance().setUserInformations(new UserInformations(response.get("username").getAsString(), response.get("token").getAsString(), response.get("uuid").getAsString()));
                                logger.info("Hello " + response.get("username").getAsString());
                                Platform.runLater(() -> {
                                    transition.stop();
                                    panelManager.showPanel(new App());
                                });
                                // Returns before the reset below because the panel is replaced by
                                // App; the spinner is stopped above.
                                return;
                            } else if(request.getResponseCode() == 401) {
                                // 401 is treated as wrong credentials; every other status gets the
                                // platform-unreachable message.
                                Platform.runLater(() -> errorText.setText("Email ou mot de passe invalide"));
                            } else {
                                Platform.runLater(() -> errorText.setText("La plateforme d'authentification n'est pas accessible, veuillez réessayer plus tard"));
                            }
                        } catch(Exception e) {
                            // Any exception, such as a network failure or an unparseable reply,
                            // logs the stack trace and shows the same message as an unexpected
                            // status.
                            Platform.runLater(() -> {
                                Launcher.getInstance().getLogger().printStackTrace(e);
                                errorText.setText("La plateforme d'authentification n'est pas accessible, veuillez réessayer plus tard");
                            });
                        }
                        // Reached after a 401, any other non-200 status or an exception; runLater
                        // tasks run in order, so this runs after the error text is set, removes
                        // the loader, stops its animation and allows a new attempt.
                        Platform.runLater(() -> {
                            loginBtn.setText("CONNEXION");
                            loginBtn.setGraphic(null);
                            transition.stop();
                            isLogging = false;
                        });
                    }
                };
                // Each attempt starts a new thread; isLogging keeps two from running at once.
                thread.start();
            }
        }
    }
}
