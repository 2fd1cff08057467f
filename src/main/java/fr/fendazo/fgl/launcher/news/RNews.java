/*
 * Gson target for one news entry, whose component names match the JSON keys.
 */
package fr.fendazo.fgl.launcher.news;

import javafx.geometry.HPos;

public record RNews(RNews.RText title, RNews.RText description, RNews.RLayout layout, long epoch_millis) {

    public record RLayout(String image, int text_percentage, int text_alignment, int min_height, int max_width) {
        /**
         * Maps 0, 1 and 2 to LEFT, CENTER and RIGHT and returns null for any other value, so
         * callers must handle null.
         */
        public HPos getTextAlignment() {
            return switch (this.text_alignment) {
                case 0 -> HPos.LEFT;
                case 1 -> HPos.CENTER;
                case 2 -> HPos.RIGHT;
                default -> null;
            };
        }
    }

    public record RText(String text, String color, int size) {}

}
