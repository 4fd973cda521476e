// Stand-in for the app's server (analysis part): wp/OpenAnalysis?file=<id> opens the library item's
// analysis under a new waid and redirects to wp/analysis?...&waid=<waid>, whose page carries the
// document (stubs/data/analyses.json over the item in library.json) and the page script
// (stubs/data/analysis-page.js, served as wp/page.js); the page POSTs its state (document properties,
// panels, history) to wp/state?waid=<waid>, which a reload of that waid serves instead of the document's
// values, as a session keeps an open analysis; wp/toolresult/<id> is the analysis exported as PDF.
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AnalysisPages {
    static final Path DOCUMENTS = Paths.get("stubs/data/analyses.json"), SCRIPT = Paths.get("stubs/data/analysis-page.js");
    private static final Map<String, JsonObject> OPEN = new ConcurrentHashMap<>();
    private static final Set<String> UPDATED = ConcurrentHashMap.newKeySet();
    private static StubLibrary library;
    private static JsonObject data;

    private AnalysisPages() {}

    /** Adds the analysis routes to the server; every analysis starts closed and not updated. */
    public static synchronized void install() {
        OPEN.clear();
        UPDATED.clear();
        try (Reader in = Files.newBufferedReader(DOCUMENTS, StandardCharsets.UTF_8)) {
            library = StubLibrary.load(StubServer.DATA);
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        StubServer.addRoute("wp/OpenAnalysis", AnalysisPages::open);
        StubServer.addRoute("wp/analysis", AnalysisPages::page);
        StubServer.addRoute("wp/page.js", c -> c.send(200, "text/javascript; charset=utf-8", Files.readAllBytes(SCRIPT)));
        StubServer.addRoute("wp/toolresult", AnalysisPages::pdf);
        StubServer.addRoute("wp/state", AnalysisPages::state);
    }

    private static void open(StubServer.Call call) throws IOException {
        Map<String, String> q = query(call);
        StubLibrary.Item item = q.get("file") == null ? null : library.find(q.get("file"));
        if (item == null || !"dxp".equals(item.type)) {
            html(call, 404, "Not found", "No such analysis.");
            return;
        }
        String waid = UUID.randomUUID().toString();
        OPEN.put(waid, document(item, call.root, true));
        call.exchange.getResponseHeaders().set("Location", "/" + call.root + "/wp/analysis?"
                + call.exchange.getRequestURI().getRawQuery() + "&waid=" + waid);
        call.send(302, "text/plain", new byte[0]);
    }

    private static void page(StubServer.Call call) throws IOException {
        JsonObject doc = OPEN.get(String.valueOf(query(call).get("waid")));
        if (doc == null) {
            html(call, 404, "Not found", "The analysis is closed.");
            return;
        }
        String title = escape(doc.get("title").getAsString());
        call.send(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><div class=\"sf-element-document\">" + title + "</div><script>window.sfDocument = "
                + doc.toString().replace("</", "<\\/") + ";</script><script src=\"page.js\"></script></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** POST wp/state?waid=<waid>: the JSON object's members replace the open analysis' ones. */
    private static void state(StubServer.Call call) throws IOException {
        String waid = String.valueOf(query(call).get("waid"));
        JsonObject doc = OPEN.get(waid);
        if (doc == null || !"POST".equals(call.method)) {
            html(call, 404, "Not found", "The analysis is closed.");
            return;
        }
        JsonObject saved = doc.deepCopy();
        JsonParser.parseString(call.body).getAsJsonObject().entrySet().forEach(e -> saved.add(e.getKey(), e.getValue()));
        OPEN.put(waid, saved);
        call.send(200, "text/plain", new byte[0]);
    }

    /** The defaults, the item's document and (after UpdateRequired was reported once) its update, with the item's fields. */
    private static JsonObject document(StubLibrary.Item item, String root, boolean opening) {
        JsonObject doc = data.getAsJsonObject("defaults").deepCopy();
        JsonObject own = data.getAsJsonObject("analyses").getAsJsonObject(item.id);
        if (own != null) own.entrySet().forEach(e -> doc.add(e.getKey(), e.getValue().deepCopy()));
        JsonElement update = doc.remove("update");
        if (update != null && (opening ? !UPDATED.add(item.id) : UPDATED.contains(item.id))) {
            update.getAsJsonObject().entrySet().forEach(e -> doc.add(e.getKey(), e.getValue().deepCopy()));
            doc.addProperty("updateAfterMs", -1);
        } else if (update == null) {
            doc.addProperty("updateAfterMs", -1);
        }
        JsonObject fields = library.json(item, root);
        doc.addProperty("title", item.title);
        doc.addProperty("description", item.description);
        doc.add("path", fields.get("Path"));
        doc.add("lastModifiedBy", fields.get("ModifiedByName"));
        doc.add("modifiedDate", fields.get("ModifiedDate"));
        return doc;
    }

    /** wp/toolresult?file=<id>: a one-page PDF naming the analysis and its pages. */
    private static void pdf(StubServer.Call call) throws IOException {
        StubLibrary.Item item = library.find(String.valueOf(query(call).get("file")));
        if (item == null || !"dxp".equals(item.type)) {
            html(call, 404, "Not found", "No such export.");
            return;
        }
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 40 800 Td (" + item.title.replaceAll("[()\\\\]", "") + ") Tj");
        document(item, call.root, false).getAsJsonArray("pages").forEach(p -> text.append(" 0 -20 Td (")
                .append(p.getAsJsonObject().get("title").getAsString().replaceAll("[()\\\\]", "")).append(") Tj"));
        String stream = text.append(" ET").toString();
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        call.send(200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static Map<String, String> query(StubServer.Call call) {
        Map<String, String> q = new HashMap<>();
        String raw = call.exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static void html(StubServer.Call call, int status, String title, String text) throws IOException {
        call.send(status, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><p>" + text
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
