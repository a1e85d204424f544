// Stand-in for MainActivity's video-info service, not part of the app: answers /direct_info?url=PAGE from
// PAGE's Open Graph tags. Run: java stubs/VideoInfoServer.java [port]
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.regex.*;

public class VideoInfoServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8765), 0);
        server.createContext("/direct_info", exchange -> {
            try {
                String page = URLDecoder.decode(match("&" + exchange.getRequestURI().getRawQuery(), "&url=([^&]*)"), "UTF-8");
                String html = new String(new URL(page).openStream().readAllBytes(), "UTF-8");
                String video = og(html, "video");
                byte[] body = String.format("{\"url\":\"%s\",\"title\":\"%s\",\"image\":\"%s\",\"ext\":\"%s\"}", video, og(html, "title"),
                        og(html, "image"), match(new URI(video).getPath(), "\\.(\\w+)$")).getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (Exception e) {
                exchange.sendResponseHeaders(502, -1);
            }
            exchange.close();
        });
        server.start();
    }

    // og:NAME's content, escaped for JSON
    static String og(String html, String name) {
        return match(html, "<meta[^>]*property=[\"']og:" + name + "[\"'][^>]*content=([\"'])(.*?)\\1").replaceAll("[\\\\\"]", "\\\\$0");
    }

    static String match(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        if (!matcher.find()) throw new IllegalArgumentException(regex);
        return matcher.group(matcher.groupCount());
    }
}
