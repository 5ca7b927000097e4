/*
 * Stand-in for the game's online score server, which can't be had here. It answers the game's
 * GET on any path, keeps the entries it is sent in memory for each level, and replies with ten
 * rows of "rank;name;score;": the top five of that level, then the five ranked around the entry
 * just sent. Rows with no entry have empty fields. The emulator reaches it as its HTTP proxy
 * (http.proxyHost and http.proxyPort), so the game's URL stays as it is.
 * Usage: java -cp target/classes ScoreServer [port]   (default 8765)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer implements HttpHandler
{
    /** Entries of each level, best score first; an entry is {name, score}. */
    private final Map<Integer, List<String[]>> levels = new HashMap<Integer, List<String[]>>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ScoreServer());
        server.start();
        System.out.println("score server on 127.0.0.1:" + port);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        byte[] reply;
        int status = 200;
        try
        {
            reply = submit(Integer.parseInt(query.get("level")), query.get("name"),
                           Long.parseLong(query.get("score"))).getBytes("ISO-8859-1");
        }
        catch (RuntimeException badRequest)
        {
            status = 400;
            reply = "missing or bad score, name or level".getBytes("ISO-8859-1");
        }
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    /** Stores the entry and returns the ten rows the game parses. */
    synchronized String submit(int level, String name, long score)
    {
        List<String[]> entries = levels.get(level);
        if (entries == null)
            levels.put(level, entries = new ArrayList<String[]>());
        // after the entries with a score at least as high: equal scores keep their order
        int at = 0;
        while (at < entries.size() && Long.parseLong(entries.get(at)[1]) >= score)
            at++;
        entries.add(at, new String[] {name, Long.toString(score)});
        // five around the new entry: two above it where the list allows, kept inside the list
        int from = Math.max(0, Math.min(at - 2, entries.size() - 5));
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < 10; i++)
        {
            int index = i < 5 ? i : from + i - 5;
            if (index < entries.size())
                rows.append(index + 1).append(';').append(entries.get(index)[0]).append(';').append(entries.get(index)[1]).append(';');
            else
                rows.append(";;;");
        }
        return rows.toString();
    }
}
