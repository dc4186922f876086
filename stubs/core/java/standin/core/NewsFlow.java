/*
 * Part of the engine stand-in (see Engine): the server's news. The news items are the
 * server's content, kept in news.json and written there on first use; which of them a profile has
 * read is kept in news_read.json.
 */
package standin.core;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NewsFlow {

    /** One news item (model/VNewsInfo without its id, which is the key of news_all). */
    static final class News {
        int id;
        long date;
        String title;
        String teaser;
        String url;
    }

    private static final long DAY = 24L * 60 * 60 * 1000;

    private NewsFlow() {
    }

    static void register() {
        Engine.register("vchecknews", NewsFlow::checkNews);
    }

    /** The server's news, created with their dates the first time they are asked for. */
    static List<News> news(Engine e) {
        List<News> list = e.store.read("news.json", new TypeToken<List<News>>() {}.getType(), null);
        if (list == null) {
            list = new ArrayList<>();
            Store.Server server = e.store.server();
            String site = "https://" + (server == null ? "chat.example" : server.domain) + "/news/";
            long now = System.currentTimeMillis();
            list.add(news(1, now - 20 * DAY, "Welcome", "Your messenger server is up and running.", site + "1"));
            list.add(news(2, now - 7 * DAY, "Password manager", "Keep your passwords in the encrypted password manager.", site + "2"));
            list.add(news(3, now - DAY, "Calendar and reminders", "Plan tasks and get reminded in time.", site + "3"));
            e.store.write("news.json", list);
        }
        return list;
    }

    private static News news(int id, long date, String title, String teaser, String url) {
        News n = new News();
        n.id = id;
        n.date = date;
        n.title = title;
        n.teaser = teaser;
        n.url = url;
        return n;
    }

    private static JsonObject all(Engine e) {
        JsonObject map = new JsonObject();
        for (News n : news(e)) {
            map.add(String.valueOf(n.id), Engine.obj("date", n.date, "url", n.url, "title", n.title, "teaser", n.teaser));
        }
        return map;
    }

    /** The news model for the opened profile (send once its contact list is loaded), and the news page. */
    static void start(Engine e) {
        e.proxy("create", "vchecknews", null);
        StringBuilder html = new StringBuilder("<html><body>");
        List<News> list = news(e);
        for (int i = list.size() - 1; i >= 0; i--) {
            News n = list.get(i);
            html.append("<h3>").append(escape(n.title)).append("</h3><p>").append(escape(n.teaser))
                    .append("</p><p><a href=\"").append(escape(n.url)).append("\">").append(escape(n.url)).append("</a></p>");
        }
        html.append("</body></html>");
        e.send("VNewsManager", "do_show_news", Engine.obj("html", html.toString()));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void checkNews(Engine e, Engine.Request r) {
        switch (r.id) {
            case "get_all_news":
                e.send("vchecknews", "news_all", Engine.obj("news_all", all(e)));
                break;
            case "news_mark_read": {
                if (e.self == null) {
                    break;
                }
                int last = 0;
                for (News n : news(e)) {
                    last = Math.max(last, n.id);
                }
                Map<String, Integer> read = e.store.read("news_read.json",
                        new TypeToken<Map<String, Integer>>() {}.getType(), new HashMap<String, Integer>());
                read.put(e.self.id(), last);
                e.store.write("news_read.json", read);
                break;
            }
            default:
                break;
        }
    }
}
