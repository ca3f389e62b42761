/*
 * The Edge stand-in's channels and programmes, as the remote-scheduler stand-in (stubs.rs) records
 * them: a programme's title and duration are those of its Edge details, a series is its seriesId.
 */
package stubs.edge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubs.rs.Programmes;

public class EdgeProgrammes implements Programmes {

    private final EdgeContent mContent;

    public EdgeProgrammes(EdgeServer edge) {
        mContent = edge.content();
    }

    @Override
    public List<JSONObject> channels() {
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            JSONArray channels = mContent.get(EdgeContent.CONTENT + "/channels", Collections.singletonMap("size", "1000"), null)
                    .getJSONObject("contents").getJSONArray("content");
            for (int i = 0; i < channels.length(); i++) {
                JSONObject channel = channels.getJSONObject(i);
                result.add(EdgeContent.o("id", channel.getInt("contentId"), "name", channel.getString("title"),
                        "number", channel.getInt("number")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    @Override
    public List<JSONObject> between(String channelId, long fromMs, long toMs) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        try {
            for (JSONObject programme : mContent.starting(Integer.parseInt(channelId), fromMs, toMs)) {
                long start = programme.getLong("startDateTime");
                result.add(EdgeContent.o("id", String.valueOf(start), "title", programme.getString("title"), "start", start,
                        "end", start + programme.getInt("duration") * 1000L, "seriesId", programme.opt("seriesId")));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }
}
