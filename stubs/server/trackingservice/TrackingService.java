// Stand-in for the tracking service, which can't be had here: answers the app's five GET calls
// under /integrations/unit/ from a units JSON file read anew on each request. Blocking commands
// a vehicle, which is not rebuilt: the command is only checked and recorded. The token is not checked.
package trackingservice;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import tr.com.rallarel.rallarel.DailySummaryResponse;
import tr.com.rallarel.rallarel.UnitLocationResponse;
import tr.com.rallarel.rallarel.UnitResponse;

public final class TrackingService {

    private static final String PREFIX = "/integrations/unit/";

    /** A unit of the file: what GetUnits sends, its daily summary and its history points. */
    static final class StoredUnit {
        UnitResponse Unit;
        DailySummaryResponse Summary;
        List<Point> History;
    }

    /** A history point, Age minutes old. */
    static final class Point {
        int Age;
        double Lt, Ln;
    }

    /** The BlockUnit commands taken, as "id/true" or "id/false". */
    public final List<String> commands = new CopyOnWriteArrayList<>();

    private final Gson gson = new Gson();
    private final Path unitsFile;
    private final HttpServer server;

    private TrackingService(int port, Path unitsFile) throws IOException {
        this.unitsFile = unitsFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PREFIX, this::handle);
        server.start();
    }

    /** Serves the units file on 127.0.0.1 at the port (0 for a free one). */
    public static TrackingService start(int port, Path unitsFile) throws IOException {
        return new TrackingService(port, unitsFile);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/", -1);
            Object answer = answer(path, readUnits());
            if (answer instanceof Integer) {
                code = (Integer) answer;
                body = "";
            } else {
                body = gson.toJson(answer);
            }
        } catch (RuntimeException | java.text.ParseException e) {
            code = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<StoredUnit> readUnits() throws IOException {
        return gson.fromJson(Files.readString(unitsFile), new TypeToken<List<StoredUnit>>() {
        }.getType());
    }

    /** The answer to a call: the object to send, or an HTTP error code. */
    private Object answer(String[] path, List<StoredUnit> units) throws java.text.ParseException {
        switch (path[0]) {
            case "GetUnits": {
                List<UnitResponse> list = new ArrayList<>();
                for (StoredUnit unit : units)
                    list.add(unit.Unit);
                return list;
            }
            case "GetUnitLocation": {
                List<UnitLocationResponse> list = new ArrayList<>();
                for (StoredUnit unit : find(units, path[1]))
                    list.add(location(unit.Unit, unit.Unit.Latitude, unit.Unit.Longitude));
                return list;
            }
            case "getdailysummary": {
                List<StoredUnit> found = find(units, path[1]);
                if (found.isEmpty())
                    return 404;
                UnitResponse unit = found.get(0).Unit;
                DailySummaryResponse summary = found.get(0).Summary;
                summary.Speed = unit.Speed;
                summary.Status = unit.StatusText;
                summary.UpdateTime = unit.UpdateTime;
                summary.Region = unit.Region;
                summary.Latitude = unit.Latitude;
                summary.Longitude = unit.Longitude;
                return summary;
            }
            case "GetUnitHistory": {
                SimpleDateFormat format = new SimpleDateFormat("ddMMyyyyHHmm");
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                long start = format.parse(path[3]).getTime(), end = format.parse(path[4]).getTime();
                List<UnitLocationResponse> list = new ArrayList<>();
                for (StoredUnit unit : find(units, path[1]))
                    for (Point point : unit.History) {
                        long time = System.currentTimeMillis() - point.Age * 60_000L;
                        if (time >= start && time <= end)
                            list.add(location(unit.Unit, point.Lt, point.Ln));
                    }
                return list;
            }
            case "BlockUnit": {
                List<StoredUnit> found = find(units, path[1]);
                if (found.isEmpty())
                    return 404;
                if (!found.get(0).Unit.IsBlockable)
                    return 403;
                commands.add(path[1] + "/" + path[2]);
                return 200;
            }
            default:
                return 404;
        }
    }

    /** The units whose ids the comma-separated list names. */
    private static List<StoredUnit> find(List<StoredUnit> units, String ids) {
        List<String> wanted = Arrays.asList(ids.split(","));
        List<StoredUnit> found = new ArrayList<>();
        for (StoredUnit unit : units)
            if (wanted.contains(String.valueOf(unit.Unit.Id)))
                found.add(unit);
        return found;
    }

    private static UnitLocationResponse location(UnitResponse unit, double latitude, double longitude) {
        UnitLocationResponse location = new UnitLocationResponse();
        location.Id = unit.Id;
        location.Nm = unit.RegistrationNo;
        location.Lt = latitude;
        location.Ln = longitude;
        location.Hd = unit.Heading;
        location.Cl = unit.StatusColor;
        location.St = unit.StatusText;
        location.Sp = unit.Speed;
        return location;
    }
}
