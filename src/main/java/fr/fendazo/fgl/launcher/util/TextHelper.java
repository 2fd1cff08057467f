package fr.fendazo.fgl.launcher.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextHelper {

    /**
     * The date of a news card, as dd/MM/yyyy.
     */
    public static String dateFormatFromEpoch(long epochMillis) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(epochMillis));
    }
}
