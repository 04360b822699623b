/*
 * Loads the sample store JSON once, from a path relative to the working directory, and computes
 * for an inclusive date range the three dashboard rows the app should show, so tests can compare
 * against them.
 */
package com.norlaRio.MobileAssistant;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.time.LocalDate;
import java.util.Locale;

/** Reads the stand-in bridge's sample store so that tests know what a period holds. */
public class SampleStore {
    private final JsonObject store;

    public SampleStore() throws Exception {
        try (FileReader reader = new FileReader("stubs/bridge/standin/store.json")) {
            store = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static boolean in(JsonObject o, LocalDate from, LocalDate to) {
        // Records hold days_ago rather than dates, so days_ago 3 falls on today minus three days;
        // both bounds count as inside the period.
        LocalDate d = LocalDate.now().minusDays(o.get("days_ago").getAsInt());
        return !d.isBefore(from) && !d.isAfter(to);
    }

    private double price(int productId) {
        // Looks a product up by position, so product id 4 reads the fourth array entry; products
        // must be stored in id order from 1.
        return store.getAsJsonArray("products").get(productId - 1).getAsJsonObject().get("price").getAsDouble();
    }

    /** The dashboard's three rows for the period: "orders ($sales)", customers, ordered products. */
    public String[] dashboard(LocalDate from, LocalDate to) {
        int orders = 0, lines = 0, customers = 0;
        double sales = 0;
        for (JsonElement e : store.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject();
            if (in(o, from, to)) {
                orders++;
                sales += o.get("shipping").getAsDouble();
                for (JsonElement line : o.getAsJsonArray("lines")) {
                    // Counts order lines, not unit quantities: an order with lines [2,3] and [5,1]
                    // adds 2.
                    lines++;
                    sales += price(line.getAsJsonArray().get(0).getAsInt()) * line.getAsJsonArray().get(1).getAsInt();
                }
            }
        }
        for (JsonElement c : store.getAsJsonArray("customers")) {
            customers += in(c.getAsJsonObject(), from, to) ? 1 : 0;
        }
        return new String[] { orders + " (" + String.format(Locale.US, "$%,.2f", sales) + ")",
                String.valueOf(customers), String.valueOf(lines) };
    }
}
