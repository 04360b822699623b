package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the store's bridge script, which runs on the store's web server and is not part of
 * this project: a small HTTP server on loopback with one account. It answers every call the app
 * sends by computing it from the sample store in store.json beside it (dates there are days before
 * today). A wrong hash answers auth_error, an unknown call old_bridge.
 */
public class StandInBridge {
    private static final DateTimeFormatter REQUEST_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    private static final int PAGE_SIZE = 20;

    private final HttpServer server;
    private final String hash;
    private final JsonObject store;
    private final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private volatile int revision = 65;

    private StandInBridge(int port, String username, String password) throws IOException {
        hash = md5(username + md5(password));
        store = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/bridge/standin/store.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInBridge start(int port, String username, String password) throws IOException {
        return new StandInBridge(port, username, password);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bridge.php";
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /** The parameters of the last request with this call_function, or null. */
    public synchronized Map<String, String> lastRequest(String callFunction) {
        return lastRequests.get(callFunction);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String call = params.getOrDefault("call_function", "");
        synchronized (this) {
            lastRequests.put(call, params);
        }
        JsonElement answer;
        if (!hash.equals(params.get("hash"))) {
            answer = error("auth_error");
        } else {
            answer = answer(call, params);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(String call, Map<String, String> p) {
        switch (call) {
            case "test_config": {
                JsonObject o = new JsonObject();
                o.addProperty("bridge_version", "$Revision: " + revision + " $");
                return o;
            }
            case "get_orders_statuses": {
                JsonArray statuses = new JsonArray();
                for (JsonElement s : store.getAsJsonArray("statuses")) {
                    JsonObject o = new JsonObject();
                    o.addProperty("st_id", str(s, "id"));
                    o.addProperty("st_name", str(s, "name"));
                    statuses.add(o);
                }
                return statuses;
            }
            case "get_store_stats":
                return "1".equals(p.get("data_for_widget")) ? widgetStats(p) : storeStats(p);
            case "get_orders":
                return orders(p);
            case "get_orders_info":
                return orderInfo(p);
            case "get_customers":
                return customers(p);
            case "get_customers_info":
                return customerInfo(p);
            case "search_products":
                return products(p);
            case "search_products_ordered":
                return orderedProducts(p);
            case "get_products_info":
                return productInfo(p);
            default:
                return error("old_bridge");
        }
    }

    // ---- orders ----

    private List<JsonObject> list(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : store.getAsJsonArray(name)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private JsonObject find(String name, String id) {
        for (JsonObject o : list(name)) {
            if (str(o, "id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static LocalDate date(JsonObject o) {
        return LocalDate.now().minusDays(o.get("days_ago").getAsInt());
    }

    private static String dateTime(JsonObject o) {
        return date(o) + " " + (o.has("time") ? str(o, "time") : "12:00:00");
    }

    private double orderTotal(JsonObject order) {
        double total = order.get("shipping").getAsDouble();
        for (JsonElement line : order.getAsJsonArray("lines")) {
            total += product(line).get("price").getAsDouble() * line.getAsJsonArray().get(1).getAsInt();
        }
        return total;
    }

    private JsonObject product(JsonElement line) {
        return find("products", line.getAsJsonArray().get(0).getAsString());
    }

    private String customerName(JsonObject order) {
        JsonObject c = find("customers", str(order, "customer"));
        return str(c, "firstname") + " " + str(c, "lastname");
    }

    private String statusName(JsonObject order) {
        return str(find("statuses", str(order, "status")), "name");
    }

    /** Whole-day bounds, inclusive; a missing or unreadable bound is open. */
    private static Predicate<LocalDate> period(String from, String to) {
        LocalDate f = parseDate(from), t = parseDate(to);
        return d -> (f == null || !d.isBefore(f)) && (t == null || !d.isAfter(t));
    }

    private static Predicate<JsonObject> statuses(String statuses) {
        if (statuses == null || statuses.trim().isEmpty()) {
            return o -> true;
        }
        List<String> ids = List.of(statuses.trim().split("\\|"));
        return o -> ids.contains(str(o, "status"));
    }

    private List<JsonObject> filteredOrders(String from, String to, String statuses) {
        Predicate<LocalDate> inPeriod = period(from, to);
        Predicate<JsonObject> hasStatus = statuses(statuses);
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject o : list("orders")) {
            if (inPeriod.test(date(o)) && hasStatus.test(o)) {
                result.add(o);
            }
        }
        return result;
    }

    private JsonObject orders(Map<String, String> p) {
        List<JsonObject> orders = filteredOrders(p.get("orders_from"), p.get("orders_to"), p.get("statuses"));
        String searchId = p.getOrDefault("search_order_id", "").trim();
        if (!searchId.isEmpty()) {
            orders.removeIf(o -> !str(o, "id").equals(searchId));
        }
        String sort = p.getOrDefault("sort_by", "");
        if (sort.equals("name")) {
            orders.sort(Comparator.comparing(this::customerName));
        } else if (sort.equals("date")) {
            orders.sort(Comparator.comparing(StandInBridge::dateTime).reversed());
        } else {
            orders.sort(Comparator.comparing((JsonObject o) -> o.get("id").getAsInt()).reversed());
        }
        JsonArray rows = new JsonArray();
        for (JsonObject o : page(orders, p)) {
            JsonObject row = new JsonObject();
            row.addProperty("id_order", str(o, "id"));
            row.addProperty("date_add", dateTime(o));
            row.addProperty("customer", customerName(o));
            row.addProperty("total_paid", money(orderTotal(o)));
            row.addProperty("ord_status", statusName(o));
            row.addProperty("count_prods", String.valueOf(quantity(o)));
            rows.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("orders_count", String.valueOf(orders.size()));
        answer.addProperty("orders_total", money(sales(orders)));
        answer.add("orders", rows);
        return answer;
    }

    private int quantity(JsonObject order) {
        int quantity = 0;
        for (JsonElement line : order.getAsJsonArray("lines")) {
            quantity += line.getAsJsonArray().get(1).getAsInt();
        }
        return quantity;
    }

    private JsonObject orderInfo(Map<String, String> p) {
        JsonObject order = find("orders", p.getOrDefault("order_id", ""));
        JsonObject answer = new JsonObject();
        if (order == null) {
            return answer;
        }
        JsonObject customer = find("customers", str(order, "customer"));
        String name = customerName(order);
        JsonObject info = new JsonObject();
        info.addProperty("customer", name);
        info.addProperty("email", str(customer, "email"));
        info.addProperty("payment_method", str(order, "payment"));
        info.addProperty("shipping", str(order, "shipping_method"));
        info.addProperty("date_add", dateTime(order));
        info.addProperty("status", statusName(order));
        info.addProperty("order_total", money(orderTotal(order)));
        info.addProperty("b_name", name);
        info.addProperty("b_address_1", str(customer, "address"));
        info.addProperty("b_postcode", str(customer, "zip"));
        info.addProperty("b_phone", str(customer, "phone"));
        info.addProperty("s_name", name);
        info.addProperty("s_address_1", str(customer, "address"));
        info.addProperty("s_postcode", str(customer, "zip"));
        answer.add("order_info", info);

        double shipping = order.get("shipping").getAsDouble();
        JsonArray totals = new JsonArray();
        totals.add(total("Subtotal", orderTotal(order) - shipping));
        totals.add(total("Shipping", shipping));
        totals.add(total("Total", orderTotal(order)));
        answer.add("order_total", totals);

        List<JsonArray> lines = new ArrayList<>();
        for (JsonElement line : order.getAsJsonArray("lines")) {
            lines.add(line.getAsJsonArray());
        }
        JsonArray rows = new JsonArray();
        for (JsonArray line : page(lines, p)) {
            JsonObject product = product(line);
            JsonObject row = new JsonObject();
            row.addProperty("id_order", str(order, "id"));
            row.addProperty("product_id", str(product, "id"));
            row.addProperty("product_name", str(product, "name"));
            row.addProperty("sku", str(product, "sku"));
            row.addProperty("product_price", money(product.get("price").getAsDouble()));
            row.addProperty("product_quantity", line.get(1).getAsString());
            rows.add(row);
        }
        answer.addProperty("o_products_count", String.valueOf(lines.size()));
        answer.add("order_products", rows);
        return answer;
    }

    private static JsonObject total(String title, double value) {
        JsonObject o = new JsonObject();
        o.addProperty("title", title);
        o.addProperty("value", money(value));
        return o;
    }

    // ---- customers ----

    private int orderCount(JsonObject customer) {
        int count = 0;
        for (JsonObject o : list("orders")) {
            if (str(o, "customer").equals(str(customer, "id"))) {
                count++;
            }
        }
        return count;
    }

    private JsonObject customers(Map<String, String> p) {
        Predicate<LocalDate> inPeriod = period(p.get("customers_from"), p.get("customers_to"));
        String search = p.getOrDefault("search_val", "").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> customers = new ArrayList<>();
        for (JsonObject c : list("customers")) {
            String text = (str(c, "firstname") + " " + str(c, "lastname") + " " + str(c, "email")).toLowerCase(Locale.ROOT);
            if (inPeriod.test(date(c)) && (search.isEmpty() || text.contains(search) || str(c, "id").equals(search))
                    && (!"1".equals(p.get("cust_with_orders")) || orderCount(c) > 0)) {
                customers.add(c);
            }
        }
        String sort = p.getOrDefault("sort_by", "");
        if (sort.equals("name")) {
            customers.sort(Comparator.comparing((JsonObject c) -> str(c, "firstname") + " " + str(c, "lastname")));
        } else if (sort.equals("date")) {
            customers.sort(Comparator.comparing(StandInBridge::date).reversed());
        } else {
            customers.sort(Comparator.comparing((JsonObject c) -> c.get("id").getAsInt()).reversed());
        }
        JsonArray rows = new JsonArray();
        for (JsonObject c : page(customers, p)) {
            JsonObject row = new JsonObject();
            row.addProperty("id_customer", str(c, "id"));
            row.addProperty("firstname", str(c, "firstname"));
            row.addProperty("lastname", str(c, "lastname"));
            row.addProperty("email", str(c, "email"));
            row.addProperty("date_add", dateTime(c));
            row.addProperty("total_orders", String.valueOf(orderCount(c)));
            rows.add(row);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("customers_count", String.valueOf(customers.size()));
        answer.add("customers", rows);
        return answer;
    }

    private JsonObject customerInfo(Map<String, String> p) {
        JsonObject customer = find("customers", p.getOrDefault("user_id", ""));
        JsonObject answer = new JsonObject();
        if (customer == null) {
            return answer;
        }
        JsonObject info = new JsonObject();
        for (String key : new String[] { "firstname", "lastname", "email", "phone", "address", "zip" }) {
            info.addProperty(key, str(customer, key));
        }
        info.addProperty("date_add", dateTime(customer));
        answer.add("user_info", info);
        List<JsonObject> orders = new ArrayList<>();
        for (JsonObject o : list("orders")) {
            if (str(o, "customer").equals(str(customer, "id"))) {
                orders.add(o);
            }
        }
        orders.sort(Comparator.comparing((JsonObject o) -> o.get("id").getAsInt()).reversed());
        JsonArray rows = new JsonArray();
        for (JsonObject o : page(orders, p)) {
            JsonObject row = new JsonObject();
            row.addProperty("id_order", str(o, "id"));
            row.addProperty("date_add", dateTime(o));
            row.addProperty("total_paid", money(orderTotal(o)));
            row.addProperty("ord_status", statusName(o));
            row.addProperty("pr_qty", String.valueOf(quantity(o)));
            row.addProperty("customer", customerName(o));
            rows.add(row);
        }
        answer.addProperty("c_orders_count", String.valueOf(orders.size()));
        answer.add("customer_orders", rows);
        return answer;
    }

    // ---- products ----

    /** params names the fields val is matched against (pr_id, pr_sku, pr_name); none means all. */
    private static boolean matches(JsonObject product, Map<String, String> p) {
        String val = p.getOrDefault("val", "").trim().toLowerCase(Locale.ROOT);
        if (val.isEmpty()) {
            return true;
        }
        String params = p.getOrDefault("params", "");
        boolean all = params.trim().isEmpty();
        return (all || params.contains("pr_id")) && str(product, "id").equals(val)
                || (all || params.contains("pr_sku")) && str(product, "sku").toLowerCase(Locale.ROOT).contains(val)
                || (all || params.contains("pr_name")) && str(product, "name").toLowerCase(Locale.ROOT).contains(val);
    }

    private static Comparator<JsonObject> productOrder(Map<String, String> p, String idKey) {
        if ("name".equals(p.get("sort_by"))) {
            return Comparator.comparing((JsonObject o) -> str(o, "name"));
        }
        return Comparator.comparing((JsonObject o) -> o.get(idKey).getAsInt()).reversed();
    }

    private JsonObject products(Map<String, String> p) {
        List<JsonObject> products = new ArrayList<>();
        for (JsonObject product : list("products")) {
            if (matches(product, p)) {
                products.add(product);
            }
        }
        products.sort(productOrder(p, "id"));
        JsonArray rows = new JsonArray();
        for (JsonObject product : page(products, p)) {
            JsonObject row = productRow(product);
            row.addProperty("quantity", str(product, "quantity"));
            rows.add(row);
        }
        return productsAnswer(products.size(), rows);
    }

    private JsonObject orderedProducts(Map<String, String> p) {
        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject order : filteredOrders(p.get("products_from"), p.get("products_to"), p.get("statuses"))) {
            for (JsonElement line : order.getAsJsonArray("lines")) {
                JsonObject product = product(line);
                if (matches(product, p)) {
                    JsonObject row = productRow(product);
                    row.addProperty("quantity", line.getAsJsonArray().get(1).getAsString());
                    row.addProperty("order_id", str(order, "id"));
                    lines.add(row);
                }
            }
        }
        lines.sort(productOrder(p, "product_id").thenComparing((JsonObject o) -> str(o, "order_id")));
        JsonArray rows = new JsonArray();
        for (JsonObject row : page(lines, p)) {
            rows.add(row);
        }
        return productsAnswer(lines.size(), rows);
    }

    private static JsonObject productRow(JsonObject product) {
        JsonObject row = new JsonObject();
        row.addProperty("product_id", str(product, "id"));
        row.addProperty("name", str(product, "name"));
        row.addProperty("sku", str(product, "sku"));
        row.addProperty("price", money(product.get("price").getAsDouble()));
        if (product.has("wholesale_price")) {
            row.addProperty("wholesale_price", money(product.get("wholesale_price").getAsDouble()));
        }
        return row;
    }

    private static JsonObject productsAnswer(int count, JsonArray rows) {
        JsonObject answer = new JsonObject();
        answer.addProperty("products_count", String.valueOf(count));
        answer.add("products", rows);
        return answer;
    }

    private JsonObject productInfo(Map<String, String> p) {
        JsonObject product = find("products", p.getOrDefault("product_id", ""));
        if (product == null) {
            return new JsonObject();
        }
        JsonObject answer = productRow(product);
        answer.addProperty("quantity", str(product, "quantity"));
        answer.addProperty("status", str(product, "status"));
        answer.addProperty("description", str(product, "description"));
        int ordered = 0;
        for (JsonObject order : list("orders")) {
            for (JsonElement line : order.getAsJsonArray("lines")) {
                if (str(product(line), "id").equals(str(product, "id"))) {
                    ordered += line.getAsJsonArray().get(1).getAsInt();
                }
            }
        }
        answer.addProperty("total_ordered", String.valueOf(ordered));
        return answer;
    }

    // ---- statistics ----

    /** The bounds of the dashboard's custom periods, 0 to 6, as the app's own date filters give them. */
    private LocalDate[] customPeriod(int period) {
        LocalDate today = LocalDate.now();
        LocalDate monday = today.minusDays(today.getDayOfWeek().getValue() - 1);
        switch (period) {
            case 0: return new LocalDate[] { today.minusDays(2), today };
            case 1: return new LocalDate[] { today.minusDays(6), today };
            case 2: return new LocalDate[] { monday.minusDays(7), monday.minusDays(1) };
            case 3: return new LocalDate[] { today.withDayOfMonth(1).minusMonths(1), today.withDayOfMonth(1).minusDays(1) };
            case 4: {
                LocalDate start = today.with(IsoFields.DAY_OF_QUARTER, 1);
                return new LocalDate[] { start, start.plusMonths(3).minusDays(1) };
            }
            case 5: return new LocalDate[] { today.withDayOfYear(1), today.withDayOfYear(1).plusYears(1).minusDays(1) };
            default: {
                LocalDate first = today;
                for (JsonObject o : list("orders")) {
                    first = date(o).isBefore(first) ? date(o) : first;
                }
                return new LocalDate[] { first, today };
            }
        }
    }

    private JsonObject storeStats(Map<String, String> p) {
        String from = p.get("stats_from"), to = p.get("stats_to");
        String graphFrom = p.get("graph_from"), graphTo = p.get("graph_to");
        String custom = p.getOrDefault("custom_period", "");
        if (!custom.isEmpty()) {
            LocalDate[] range = customPeriod(Integer.parseInt(custom));
            from = graphFrom = range[0].format(REQUEST_DATE);
            to = graphTo = range[1].format(REQUEST_DATE);
        }
        JsonObject answer = counts(from, to, p.get("statuses"));
        answer.add("count_products", orderedProducts(Map.of("products_from", from == null ? "" : from,
                "products_to", to == null ? "" : to, "statuses", p.getOrDefault("statuses", ""))).get("products_count"));
        answer.addProperty("bridge_version", "$Revision: " + revision + " $");

        JsonArray ordersGraph = new JsonArray(), customersGraph = new JsonArray();
        LocalDate start = parseDate(graphFrom), end = parseDate(graphTo);
        if (start == null || end == null) {
            LocalDate[] all = customPeriod(6);
            start = start == null ? all[0] : start;
            end = end == null ? all[1] : end;
        }
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            String d = day.format(REQUEST_DATE);
            JsonObject dayCounts = counts(d, d, p.get("statuses"));
            long x = day.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
            ordersGraph.add(point(x, Math.round(sales(filteredOrders(d, d, p.get("statuses"))) * 100) / 100.0));
            customersGraph.add(point(x, dayCounts.get("count_customers").getAsDouble()));
        }
        JsonObject graphs = new JsonObject();
        graphs.add("orders", ordersGraph);
        graphs.add("customers", customersGraph);
        answer.add("data_graphs", graphs);
        return answer;
    }

    private static JsonArray point(long x, double y) {
        JsonArray point = new JsonArray();
        point.add(x);
        point.add(y);
        return point;
    }

    /** count_orders and total_sales of the orders, count_customers of the registrations in the period. */
    private double sales(List<JsonObject> orders) {
        double sales = 0;
        for (JsonObject o : orders) {
            sales += orderTotal(o);
        }
        return sales;
    }

    private JsonObject counts(String from, String to, String statuses) {
        List<JsonObject> orders = filteredOrders(from, to, statuses);
        int customers = 0;
        Predicate<LocalDate> inPeriod = period(from, to);
        for (JsonObject c : list("customers")) {
            if (inPeriod.test(date(c))) {
                customers++;
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("count_orders", String.valueOf(orders.size()));
        answer.addProperty("total_sales", money(sales(orders)));
        answer.addProperty("count_customers", String.valueOf(customers));
        return answer;
    }

    /** new_orders counts the orders of the chosen statuses newer than the widget's last_order_id. */
    private JsonObject widgetStats(Map<String, String> p) {
        JsonObject answer = counts(p.get("stats_from"), p.get("stats_to"), p.get("statuses"));
        int lastOrderId = Integer.parseInt(p.getOrDefault("last_order_id", "0").trim().isEmpty() ? "0" : p.get("last_order_id").trim());
        int newOrders = 0, maxId = 0;
        for (JsonObject o : filteredOrders(null, null, p.get("statuses"))) {
            newOrders += o.get("id").getAsInt() > lastOrderId ? 1 : 0;
        }
        for (JsonObject o : list("orders")) {
            maxId = Math.max(maxId, o.get("id").getAsInt());
        }
        answer.addProperty("new_orders", String.valueOf(newOrders));
        answer.addProperty("last_order_id", String.valueOf(maxId));
        return answer;
    }

    // ---- helpers ----

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        int page = Math.max(1, Integer.parseInt(p.getOrDefault("page", "1").trim()));
        int show = Integer.parseInt(p.getOrDefault("show", String.valueOf(PAGE_SIZE)).trim());
        int from = Math.min((page - 1) * show, list.size());
        return list.subList(from, Math.min(from + show, list.size()));
    }

    private static LocalDate parseDate(String text) {
        try {
            return text == null || text.trim().isEmpty() ? null : LocalDate.parse(text.trim(), REQUEST_DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String money(double value) {
        return String.format(Locale.US, "$%,.2f", value);
    }

    private static String str(JsonElement o, String key) {
        return o.getAsJsonObject().get(key).getAsString();
    }

    private static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        return o;
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
