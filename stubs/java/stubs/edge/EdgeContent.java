package stubs.edge;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Catalogue side of the Edge middleware stand-in (see EdgeServer): channels whose programmes are
 * computed from each channel's repeating schedule against the current time, the nested VOD
 * category tree with its assets and bundles, search, recommendations, HLS playlists and generated
 * PNG images, all built from the data file. Restriction, rental and bookmark state come from the
 * session.
 */
final class EdgeContent {

    static final String CONTENT = "/api/content";
    private static final long DAY = 24 * 3600 * 1000L;
    private static final int LIVE_SEGMENT = 6;
    private static final Pattern ITEM = Pattern.compile(
            "/api/content/(category|asset|channel|program|trailer/asset|trailer/program)/(\\d+)(?:/(\\d+))?(/children|/epg)?");

    private final String mBase;
    private final JSONObject mRatings;
    private final int mEpgDays;
    private final List<JSONObject> mChannels = new ArrayList<JSONObject>();
    private final List<JSONObject> mTop = new ArrayList<JSONObject>();
    private final Map<Integer, JSONObject> mCategories = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> mAssets = new LinkedHashMap<Integer, JSONObject>();

    EdgeContent(JSONObject data, String base) throws JSONException {
        mBase = base;
        mRatings = data.getJSONObject("ratings");
        mEpgDays = data.getJSONObject("settings").optInt("epgDays", 7);
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            mChannels.add(channels.getJSONObject(i));
        }
        JSONArray assets = data.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            mAssets.put(assets.getJSONObject(i).getInt("id"), assets.getJSONObject(i));
        }
        addCategories(data.getJSONArray("categories"), mTop);
    }

    /** Registers a level of the category tree; a "generate" entry expands its template into assets. */
    private void addCategories(JSONArray list, List<JSONObject> level) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject category = list.getJSONObject(i);
            level.add(category);
            mCategories.put(category.getInt("id"), category);
            JSONObject generate = category.optJSONObject("generate");
            if (generate != null) {
                JSONArray ids = category.optJSONArray("assets") != null ? category.getJSONArray("assets") : new JSONArray();
                String template = generate.getJSONObject("template").toString();
                for (int n = 1; n <= generate.getInt("count"); n++) {
                    JSONObject asset = new JSONObject(template.replace("%d", String.valueOf(n)));
                    int id = generate.getInt("firstId") + n - 1;
                    asset.put("id", id);
                    mAssets.put(id, asset);
                    ids.put(id);
                }
                category.put("assets", ids);
            }
            JSONObject generateCategories = category.optJSONObject("generateCategories");
            if (generateCategories != null) {
                JSONArray subCategories = new JSONArray();
                String template = generateCategories.getJSONObject("template").toString();
                for (int n = 1; n <= generateCategories.getInt("count"); n++) {
                    subCategories.put(new JSONObject(template.replace("%d", String.valueOf(n))).put("id", generateCategories.getInt("firstId") + n - 1));
                }
                category.put("categories", subCategories);
            }
            if (category.has("categories")) {
                addCategories(category.getJSONArray("categories"), new ArrayList<JSONObject>());
            }
        }
    }

    Collection<JSONObject> categories() {
        return mCategories.values();
    }

    /** The asset's entry in the data (generated ones included), or null. */
    JSONObject assetData(int id) {
        return mAssets.get(id);
    }

    /** The channel's programmes that start in [from, to), without parental levels; none for an unknown channel. */
    List<JSONObject> starting(int channelId, long from, long to) throws JSONException {
        List<JSONObject> result = new ArrayList<JSONObject>();
        JSONObject channel = channel(channelId);
        for (JSONObject programme : channel == null ? result : programmes(channel, from, to, null)) {
            if (programme.getLong("startDateTime") >= from) {
                result.add(programme);
            }
        }
        return result;
    }

    /** A list (envelope "contents") or details (envelope "content") for a path below the service, or null. */
    JSONObject get(String path, Map<String, String> query, EdgeServer.Session session) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        String text = query.containsKey("searchText") ? query.get("searchText").toLowerCase() : "";
        long from = query.containsKey("dateFrom") ? Long.parseLong(query.get("dateFrom")) : System.currentTimeMillis();
        if (path.equals(CONTENT + "/vod/children")) {
            for (JSONObject category : mTop) {
                items.add(category(category));
            }
        } else if (path.equals(CONTENT + "/channels")) {
            for (JSONObject channel : mChannels) {
                items.add(channel(channel));
            }
        } else if (path.equals(CONTENT + "/search/vod")) {
            for (JSONObject asset : mAssets.values()) {
                if (matches(asset, text)) {
                    items.add(asset(asset, session));
                }
            }
        } else if (path.equals(CONTENT + "/search/epg")) {
            for (JSONObject channel : mChannels) {
                for (JSONObject programme : programmes(channel, from, from + mEpgDays * DAY, session)) {
                    if (matches(programme, text)) {
                        items.add(programme);
                    }
                }
            }
            items.sort(Comparator.comparingLong(programme -> programme.optLong("startDateTime")));
        } else if (path.startsWith("/api/reco/vod/")) {
            items = recommendations(path.substring("/api/reco/vod/".length()), session);
        } else {
            Matcher m = ITEM.matcher(path);
            if (!m.matches()) {
                return null;
            }
            int id = Integer.parseInt(m.group(2));
            String kind = m.group(1) + (m.group(4) != null ? m.group(4) : "");
            JSONObject category = mCategories.get(id);
            JSONObject asset = mAssets.get(id);
            JSONObject channel = channel(id);
            long at = m.group(3) != null ? Long.parseLong(m.group(3)) : -1;
            if (kind.equals("category/children") && category != null) {
                JSONArray subCategories = category.optJSONArray("categories");
                for (int i = 0; subCategories != null && i < subCategories.length(); i++) {
                    items.add(category(subCategories.getJSONObject(i)));
                }
                JSONArray assets = category.optJSONArray("assets");
                for (int i = 0; assets != null && i < assets.length(); i++) {
                    items.add(asset(mAssets.get(assets.getInt(i)), session));
                }
            } else if (kind.equals("asset/children") && asset != null && asset.has("bundle")) {
                JSONArray assets = asset.getJSONArray("bundle");
                for (int i = 0; i < assets.length(); i++) {
                    items.add(asset(mAssets.get(assets.getInt(i)), session));
                }
            } else if (kind.equals("channel/epg") && channel != null) {
                items = programmes(channel, from, from + mEpgDays * DAY, session);
            } else {
                JSONObject content = null;
                if (kind.equals("asset") && asset != null) {
                    content = asset(asset, session);
                } else if (kind.equals("channel") && channel != null) {
                    content = channel(channel);
                } else if (kind.equals("program") && channel != null) {
                    List<JSONObject> airing = programmes(channel, at, at + 1, session);
                    content = airing.get(0).getLong("startDateTime") == at ? airing.get(0) : null;
                } else if (kind.equals("trailer/asset") && asset != null && asset.has("trailer")) {
                    content = trailer(path, asset.getString("title"));
                } else if (kind.equals("trailer/program") && scheduled(channel, at) != null) {
                    content = trailer(path, scheduled(channel, at).getString("title"));
                }
                return content == null ? null : o("content", content);
            }
        }
        return page(items, query);
    }

    private static JSONObject page(List<JSONObject> items, Map<String, String> query) throws JSONException {
        int size = query.containsKey("size") ? Integer.parseInt(query.get("size")) : 50;
        int first = (query.containsKey("page") ? Integer.parseInt(query.get("page")) : 0) * size;
        JSONArray content = new JSONArray();
        for (int i = first; i < Math.min(first + size, items.size()); i++) {
            content.put(items.get(i));
        }
        return o("contents", o("content", content));
    }

    private static boolean matches(JSONObject item, String text) {
        return !text.isEmpty() && (item.optString("title").toLowerCase().contains(text)
                || item.optString("description").toLowerCase().contains(text));
    }

    private JSONObject channel(int id) {
        for (JSONObject channel : mChannels) {
            if (channel.optInt("id") == id) {
                return channel;
            }
        }
        return null;
    }

    private static JSONObject scheduled(JSONObject channel, long index) {
        return channel == null ? null : channel.optJSONArray("schedule").optJSONObject((int) index);
    }

    private JSONObject category(JSONObject category) throws JSONException {
        String uri = CONTENT + "/category/" + category.getInt("id");
        return o("contentType", "CATEGORY", "contentId", category.getInt("id"), "title", category.getString("title"),
                "uri", uri, "children", uri + "/children", "thumbnail", "/images/category/" + category.getInt("id"));
    }

    private JSONObject channel(JSONObject channel) throws JSONException {
        String uri = CONTENT + "/channel/" + channel.getInt("id");
        return o("contentType", "TV_CHANNEL", "contentId", channel.getInt("id"), "title", channel.getString("name"),
                "callSign", channel.getString("callSign"), "number", channel.getInt("number"), "uri", uri,
                "children", uri + "/epg", "thumbnail", channel.getString("logo"), "hlsUrl", mBase + channel.getString("hlsUrl"));
    }

    private JSONObject asset(JSONObject asset, EdgeServer.Session session) throws JSONException {
        int id = asset.getInt("id");
        String uri = CONTENT + "/asset/" + id;
        JSONArray cast = asset.optJSONArray("cast");
        StringBuilder names = new StringBuilder();
        for (int i = 0; cast != null && i < cast.length(); i++) {
            names.append(i > 0 ? ", " : "").append(cast.getString(i));
        }
        JSONObject json = o("contentType", asset.has("bundle") ? "BUNDLE" : "ASSET", "contentId", id, "uri", uri,
                "children", asset.has("bundle") ? uri + "/children" : null, "title", asset.getString("title"),
                "description", asset.optString("description"), "thumbnail", "/images/asset/" + id,
                "runtime", asset.optInt("runtime"), "releasedYear", String.valueOf(asset.optInt("year")),
                "genre", asset.optString("genre"), "price", asset.optDouble("price", 0), "rentTime", asset.optInt("rentDays"),
                "hd", asset.optBoolean("hd"), "resourceId", "R" + id, "parentalLevel", parental(asset, session),
                "creditsFirstName", new JSONArray().put(o("value", asset.optString("director"))),
                "castFirstName", new JSONArray().put(o("value", names.toString())),
                "trailerUri", asset.has("trailer") ? CONTENT + "/trailer/asset/" + id : null);
        if (session.rentedUntil(id) > System.currentTimeMillis()) {
            json.put("resource", o("vsFile", hls(uri), "bookmarkPosition", session.bookmark(id)));
        }
        return json;
    }

    /** The channel's programmes that end after from and start before to; its schedule repeats from the epoch on. */
    private List<JSONObject> programmes(JSONObject channel, long from, long to, EdgeServer.Session session) throws JSONException {
        JSONArray schedule = channel.getJSONArray("schedule");
        long cycle = 0;
        for (int i = 0; i < schedule.length(); i++) {
            cycle += schedule.getJSONObject(i).getInt("minutes") * 60000L;
        }
        List<JSONObject> result = new ArrayList<JSONObject>();
        long start = from - Math.floorMod(from, cycle);
        while (start < to) {
            for (int i = 0; i < schedule.length() && start < to; i++) {
                JSONObject item = schedule.getJSONObject(i);
                long end = start + item.getInt("minutes") * 60000L;
                if (end > from) {
                    result.add(programme(channel.getInt("id"), i, item, start, session));
                }
                start = end;
            }
        }
        return result;
    }

    private JSONObject programme(int channelId, int index, JSONObject item, long start, EdgeServer.Session session) throws JSONException {
        return o("contentType", "TV_SCHEDULE", "contentId", (int) (start / 60000), "channelId", channelId,
                "uri", CONTENT + "/program/" + channelId + "/" + start, "title", item.getString("title"),
                "description", item.optString("description"), "startDateTime", start, "duration", item.getInt("minutes") * 60,
                "parentalLevel", parental(item, session), "seriesId", item.optString("seriesId", null),
                "category", new JSONArray().put(o("value", new JSONArray().put(item.optString("genre")))),
                "trailerUri", item.has("trailer") ? CONTENT + "/trailer/program/" + channelId + "/" + index : null);
    }

    private JSONObject trailer(String uri, String title) throws JSONException {
        return o("contentType", "TRAILER", "uri", uri, "title", "Trailer: " + title, "trickPlay", true,
                "resource", o("vsFile", hls(uri), "protocol", "HLS"));
    }

    /** Rating scale position against the customer's limit for that scale (0 = no limit). */
    private JSONObject parental(JSONObject item, EdgeServer.Session session) throws JSONException {
        String rating = session == null ? null : item.optString("rating", null);
        for (String type : new String[] {"MOVIE", "TV"}) {
            JSONArray scale = mRatings.getJSONArray(type);
            for (int i = 0; rating != null && i < scale.length(); i++) {
                if (scale.getString(i).equals(rating)) {
                    int limit = session.customer.getJSONObject("parentalData").optInt(type.equals("TV") ? "tvRating" : "movieRating");
                    return o("rating", rating, "ratingType", type, type.equals("TV") ? "tvRatingId" : "movieRatingId", i + 1,
                            "restricted", limit > 0 && i + 1 > limit);
                }
            }
        }
        return null;
    }

    /**
     * "all": assets in the genres the account has rented or bookmarked first, then the rest, best
     * rated first, leaving out what it already has. "<assetId>": the same genre or director as
     * that asset.
     */
    private List<JSONObject> recommendations(String which, EdgeServer.Session session) throws JSONException {
        Set<String> genres = new HashSet<String>();
        JSONObject seed = which.matches("\\d+") ? mAssets.get(Integer.parseInt(which)) : null;
        List<JSONObject> picks = new ArrayList<JSONObject>();
        if (seed == null && !which.equals("all")) {
            return picks;
        }
        Set<Integer> watched = session.watched();
        for (int id : watched) {
            if (seed == null && mAssets.containsKey(id)) {
                genres.add(mAssets.get(id).optString("genre"));
            }
        }
        for (JSONObject asset : mAssets.values()) {
            boolean related = seed == null || asset.optString("genre").equals(seed.optString("genre"))
                    || asset.optString("director").equals(seed.optString("director"));
            if (asset != seed && related && !watched.contains(asset.getInt("id"))) {
                picks.add(asset);
            }
        }
        picks.sort(Comparator.comparing((JSONObject asset) -> !genres.contains(asset.optString("genre")))
                .thenComparing(asset -> -asset.optDouble("stars", 0)));
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (JSONObject asset : picks) {
            result.add(asset(asset, session).put("relatedRatings", o("stars", asset.optDouble("stars", 0))));
        }
        return result;
    }

    private String hls(String uri) {
        return mBase + "/hls" + uri.substring(CONTENT.length()) + ".m3u8";
    }

    /** A live playlist (no end) for a channel's hlsUrl, or a finite one for an asset or a trailer. */
    String playlist(String path) throws JSONException {
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        for (JSONObject channel : mChannels) {
            if (channel.getString("hlsUrl").equals(path)) {
                long sequence = System.currentTimeMillis() / (LIVE_SEGMENT * 1000);
                m3u8.append("#EXT-X-TARGETDURATION:").append(LIVE_SEGMENT).append("\n#EXT-X-MEDIA-SEQUENCE:").append(sequence).append('\n');
                for (long s = sequence; s < sequence + 3; s++) {
                    m3u8.append("#EXTINF:").append(LIVE_SEGMENT).append(".0,\n").append(channel.getString("callSign")).append('-').append(s).append(".ts\n");
                }
                return m3u8.toString();
            }
        }
        Matcher m = ITEM.matcher(CONTENT + path.substring("/hls".length()).replaceFirst("\\.m3u8$", ""));
        if (!path.endsWith(".m3u8") || !m.matches() || m.group(4) != null) {
            return null;
        }
        JSONObject asset = mAssets.get(Integer.parseInt(m.group(2)));
        int seconds = 0;
        if (m.group(1).equals("asset") && asset != null) {
            seconds = asset.getInt("runtime");
        } else if (m.group(1).equals("trailer/asset") && asset != null) {
            seconds = asset.optInt("trailer");
        } else if (m.group(1).equals("trailer/program") && m.group(3) != null
                && scheduled(channel(Integer.parseInt(m.group(2))), Long.parseLong(m.group(3))) != null) {
            seconds = scheduled(channel(Integer.parseInt(m.group(2))), Long.parseLong(m.group(3))).optInt("trailer");
        }
        if (seconds <= 0) {
            return null;
        }
        int count = Math.min(4, seconds);
        int part = seconds / count;
        int last = seconds - part * (count - 1);
        m3u8.append("#EXT-X-TARGETDURATION:").append(last).append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        for (int i = 0; i < count; i++) {
            m3u8.append("#EXTINF:").append(i < count - 1 ? part : last).append(".0,\nsegment").append(i).append(".ts\n");
        }
        return m3u8.append("#EXT-X-ENDLIST\n").toString();
    }

    /** An RGB PNG of the given colour with a darker one-pixel border. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(0);
                for (int x = 0; x < width; x++) {
                    int shift = (x == 0 || y == 0 || x == width - 1 || y == height - 1) ? 1 : 0;
                    deflater.write(new byte[] {(byte) ((rgb >> 16 & 0xFF) >> shift), (byte) ((rgb >> 8 & 0xFF) >> shift), (byte) ((rgb & 0xFF) >> shift)});
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /** A JSON object from key/value pairs; null values are left out. */
    static JSONObject o(Object... pairs) throws JSONException {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            json.putOpt((String) pairs[i], pairs[i + 1]);
        }
        return json;
    }
}
