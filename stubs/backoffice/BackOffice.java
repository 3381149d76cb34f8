/*
 * Stand-in for the food-court back office that the app talks to (the real server can't be had here).
 * It answers the Scripts/<Name>.php POSTs that the screens send, from an H2 in-memory database
 * seeded with stubs/backoffice/seed.sql, and serves the menu images under .../System/ from stubs/System.
 * Start it alone: mvn -q test-compile exec:java -Dexec.args=<port>   (listens on 127.0.0.1)
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackOffice {

    static final String DATABASE = "fc10110";
    private static final AtomicInteger instances = new AtomicInteger();

    public final Connection db;
    private final HttpServer server;

    public BackOffice(int port) throws IOException, SQLException {
        db = DriverManager.getConnection("jdbc:h2:mem:backoffice" + instances.incrementAndGet() + ";DATABASE_TO_UPPER=FALSE");
        db.createStatement().execute("RUNSCRIPT FROM 'stubs/backoffice/seed.sql'");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() throws SQLException {
        server.stop(0);
        db.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body;
        int status = 200;
        try {
            if (path.contains("/System/")) {
                body = Files.readAllBytes(Paths.get("stubs", "System", name));
            } else if (name.endsWith(".php")) {
                String answer = answer(name.substring(0, name.length() - 4), form(exchange));
                body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
                if (answer == null) status = 404;
            } else {
                body = new byte[0];
                status = 404;
            }
        } catch (IOException | SQLException | JSONException e) {
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            status = (e instanceof java.nio.file.NoSuchFileException) ? 404 : 500;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private String answer(String script, Map<String, String> p) throws SQLException, JSONException {
        if (!DATABASE.equals(p.get("sDBF"))) return "[]";
        switch (script) {
            case "GetSellerPair":
                return rows("SELECT TargetID FROM SellerPair WHERE SourceID = ? AND TargetID = ?",
                        p.get("sSourceID"), p.get("sTargetID")).toString();
            case "UpdateSellerPair":
                update("MERGE INTO SellerPair KEY (SourceID) VALUES (?, ?, ?, ?)",
                        p.get("sSourceID"), p.get("sGroupName"), p.get("sTargetID"), p.get("sDescription"));
                return status("OK");
            case "GetTrader":
                return rows("SELECT TraderID, TraderName, Address1, Address2, Phone, ContactPerson, Remark, GP, DocNo"
                        + " FROM Trader WHERE TraderID = ?", p.get("sTraderID")).toString();
            case "GetSellerMenu":
                return rows("SELECT AppCode, AppTranSlate, AppImage FROM SellerMenu"
                        + " WHERE MenuGroup = ? AND UserLevel <= CAST(? AS INT) ORDER BY MenuOrder",
                        p.get("sMenuGroup"), p.get("sUserLevel")).toString();
            case "GetPosReport": {
                LocalDate start = date(p.get("sStartDate")), end = date(p.get("sEndDate"));
                if (start == null || end == null) return "[]";
                String trader = p.getOrDefault("sGroupName", "");
                return rows("SELECT t.TraderID, t.TraderName, CAST(SUM(i.Qty * i.UnitPrice) AS DECIMAL(12,2)) AS Sale, t.GP,"
                        + " COUNT(DISTINCT b.DocNo) AS CountItem, CAST(SUM(i.Qty * i.UnitPrice) * (100 - t.GP) / 100 AS DECIMAL(12,2)) AS GP_Amount"
                        + " FROM Trader t JOIN Bill b ON b.TraderID = t.TraderID JOIN BillItem i ON i.DocNo = b.DocNo"
                        + " WHERE b.SaleDate BETWEEN ? AND ? AND (? = '' OR t.TraderID = ?)"
                        + " GROUP BY t.TraderID, t.TraderName, t.GP ORDER BY t.TraderID",
                        start, end, trader, trader).toString();
            }
            case "GetTraderSale": {
                LocalDate start = date(p.get("sStartDate")), end = date(p.get("sEndDate"));
                if (start == null || end == null) return "[]";
                return rows("SELECT b.SaleDate AS \"Date\", b.SaleTime AS \"Time\", b.DocNo, b.UserID,"
                        + " CAST(SUM(i.Qty * i.UnitPrice) AS DECIMAL(12,2)) AS SaleAmount FROM Bill b JOIN BillItem i ON i.DocNo = b.DocNo"
                        + " WHERE b.TraderID = ? AND b.SaleDate BETWEEN ? AND ?"
                        + " GROUP BY b.DocNo, b.SaleDate, b.SaleTime, b.UserID ORDER BY b.SaleDate, b.SaleTime",
                        p.get("sTraderID"), start, end).toString();
            }
            case "GetBillDetail":
                return rows("SELECT i.ItemNo, i.ProductName, i.Qty, i.UnitPrice AS Amount"
                        + " FROM BillItem i JOIN Bill b ON b.DocNo = i.DocNo"
                        + " WHERE b.TraderID = ? AND i.DocNo = ? ORDER BY i.ItemNo",
                        p.get("sTrader"), p.get("sBillNo")).toString();
            case "GetDefaultPrinter": {
                JSONArray printer = rows("SELECT PrinterID FROM DevicePrinter WHERE DeviceID = ? AND DocType = ?",
                        p.get("sDeviceID"), p.get("sDocType"));
                String printerID = printer.length() == 0 ? "" : printer.getJSONObject(0).getString("PrinterID");
                return new JSONObject().put("Status", printerID.isEmpty() ? "NONE" : "OK")
                        .put("PrinterID", printerID).toString();
            }
            case "SetNonePrint":
                update("MERGE INTO DevicePrinter KEY (DeviceID, DocType) VALUES (?, ?, '')",
                        p.get("sDeviceID"), p.get("sDocType"));
                return status("OK");
            default:
                return null;
        }
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text == null ? "" : text);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static String status(String status) throws JSONException {
        return new JSONObject().put("Status", status).toString();
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = db.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) statement.setObject(i + 1, params[i]);
        return statement;
    }

    private void update(String sql, Object... params) throws SQLException {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    // Every field as text, under its column label
    private JSONArray rows(String sql, Object... params) throws SQLException, JSONException {
        JSONArray rows = new JSONArray();
        try (PreparedStatement statement = prepare(sql, params); ResultSet rs = statement.executeQuery()) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                JSONObject row = new JSONObject();
                for (int c = 1; c <= columns; c++) {
                    row.put(rs.getMetaData().getColumnLabel(c), rs.getString(c));
                }
                rows.put(row);
            }
        }
        return rows;
    }

    public static void main(String[] args) throws Exception {
        BackOffice backOffice = new BackOffice(Integer.parseInt(args[0]));
        System.out.println("Back office stand-in on http://127.0.0.1:" + backOffice.port());
    }
}
