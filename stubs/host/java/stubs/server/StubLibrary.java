// Stand-in for the app's server (part 2): the library data of the replacement server, read from
// stubs/data/library.json; answers folder listings and searches and draws the preview images.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class StubLibrary {
    static final class User { String name, password, displayName; }
    static final class Item { String id, parent, type, title, description, createdBy, created, modifiedBy, modified, preview; long size; }

    private List<User> users = new ArrayList<>();
    private List<Item> items = new ArrayList<>();

    /** A search clause: optional field ("id::", "title:", "type:") and a bare or quoted value ("" escapes ") */
    private static final Pattern CLAUSE = Pattern.compile("(?:(id|title|type)::?)?(\"(?:[^\"]|\"\")*\"|\\S+)", Pattern.CASE_INSENSITIVE);

    static StubLibrary load(Path file) throws IOException {
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, StubLibrary.class);
        }
    }

    boolean checkPassword(String name, String password) {
        return users.stream().anyMatch(u -> u.name.equals(name) && u.password.equals(password));
    }

    String password(String name) {
        return users.stream().filter(u -> u.name.equals(name)).map(u -> u.password).findFirst().orElse(null);
    }

    /** "root" (or an empty id) names the top folder. */
    Item find(String id) {
        boolean top = id == null || id.isBlank() || id.equalsIgnoreCase("root");
        return items.stream().filter(i -> top ? i.parent == null : i.id.equalsIgnoreCase(id.trim())).findFirst().orElse(null);
    }

    /** folderInfo answer, or null if there is no such folder. */
    JsonObject folderInfo(String folderId, JsonElement types, String root) {
        Item folder = find(folderId);
        if (folder == null || !"folder".equals(folder.type)) return null;
        JsonArray children = new JsonArray();
        items.stream().filter(i -> folder.id.equals(i.parent) && typeWanted(i, types, root)).forEach(i -> children.add(json(i, root)));
        JsonObject o = new JsonObject();
        o.add("CurrentFolder", json(folder, root));
        o.add("Children", children);
        return o;
    }

    /** Search in the forms the app sends: id::<id>, title:"<t>" (substring, * wildcard), type:dxp, joined by AND. */
    JsonArray search(String query, JsonElement types, int max, String pathId, String root) {
        JsonArray out = new JsonArray();
        if (query == null || query.isBlank()) return out;
        List<Predicate<Item>> conds = new ArrayList<>();
        Matcher m = CLAUSE.matcher(query);
        while (m.find()) {
            String field = m.group(1) == null ? "" : m.group(1).toLowerCase();
            String v = m.group(2);
            if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1).replace("\"\"", "\"");
            else if (field.isEmpty() && v.equals("AND")) continue;
            String value = v;
            Pattern text = Pattern.compile(Arrays.stream(value.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")), Pattern.CASE_INSENSITIVE);
            switch (field) {
                case "id": conds.add(i -> i.id.equalsIgnoreCase(value)); break;
                case "type": conds.add(i -> i.type.equalsIgnoreCase(value)); break;
                case "title": conds.add(i -> text.matcher(i.title).find()); break;
                default: conds.add(i -> text.matcher(i.title).find() || text.matcher(String.valueOf(i.description)).find());
            }
        }
        Item under = pathId == null || pathId.isBlank() ? null : find(pathId);
        items.stream().filter(i -> conds.stream().allMatch(c -> c.test(i)) && typeWanted(i, types, root)
                        && (under == null || isBelow(i, under)))
                .limit(Math.max(1, max)).forEach(i -> out.add(json(i, root)));
        return out;
    }

    /** PNG preview of an analysis: a solid image in its colour; null if unknown. */
    byte[] preview(String id) {
        Item i = find(id);
        return (i == null || i.preview == null) ? null : png(160, 120, Integer.parseInt(i.preview.substring(1), 16));
    }

    /** An item in the shape of the app's SFLibraryItem; the type word is root + "." + type. */
    JsonObject json(Item i, String root) {
        JsonObject o = new JsonObject();
        o.addProperty("Id", i.id);
        o.addProperty("Title", i.title);
        o.addProperty("Description", i.description);
        o.addProperty("Path", path(i));
        o.addProperty("ItemType", root + "." + i.type);
        o.addProperty("Size", i.size);
        o.addProperty("CreatedByName", displayName(i.createdBy));
        o.addProperty("CreatedDate", "/Date(" + Instant.parse(i.created).toEpochMilli() + ")/");
        o.addProperty("ModifiedByName", displayName(i.modifiedBy));
        o.addProperty("ModifiedDate", "/Date(" + Instant.parse(i.modified).toEpochMilli() + ")/");
        return o;
    }

    private String displayName(String name) {
        return users.stream().filter(u -> u.name.equals(name)).map(u -> u.displayName).findFirst().orElse(name);
    }

    private String path(Item i) {
        Item p = i.parent == null ? null : find(i.parent);
        if (p == null) return "/";
        String up = path(p);
        return (up.endsWith("/") ? up : up + "/") + i.title;
    }

    private boolean isBelow(Item i, Item folder) {
        for (Item p = i.parent == null ? null : find(i.parent); p != null; p = p.parent == null ? null : find(p.parent)) {
            if (p == folder) return true;
        }
        return false;
    }

    private static boolean typeWanted(Item i, JsonElement types, String root) {
        if (types == null || !types.isJsonArray()) return true;
        for (JsonElement t : types.getAsJsonArray()) {
            if (t.getAsString().equalsIgnoreCase(root + "." + i.type)) return true;
        }
        return false;
    }

    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + 3 * w];
                for (int x = 0; x < w; x++) {
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                for (int y = 0; y < h; y++) z.write(row);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(out, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                    (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
