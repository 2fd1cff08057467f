/*
 * Downloads the news list from the API through RequestHelper and parses it with Gson into RNews
 * records. It returns them ordered by epoch_millis from largest to smallest, so entries at 100,
 * 300 and 200 come back as 300, 200, 100. Network and read errors surface as IOException.
 */
package fr.fendazo.fgl.launcher.news;

import com.google.gson.Gson;

import fr.fendazo.fgl.launcher.util.RequestHelper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class NewsGetter {

    public static final String NEWS_LOCATION = "https://mc.server.example/api/news";

    public static RNews[] getNews() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(NEWS_LOCATION).openConnection();
        // Newest news first
        return Arrays.stream(new Gson().fromJson(RequestHelper.readConnectionResponse(connection), RNews[].class))
                .sorted((o1, o2) -> Long.compare(o2.epoch_millis(), o1.epoch_millis()))
                .toList().toArray(new RNews[0]);
    }

}
