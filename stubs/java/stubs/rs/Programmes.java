/*
 * The channels and programmes the remote-scheduler stand-in records from; implemented over the
 * Edge stand-in's data.
 */
package stubs.rs;

import java.util.List;

import org.json.JSONObject;

public interface Programmes {

    /** Every channel, each with "id" (int, the Edge channel contentId), "name" and "number" (int). */
    List<JSONObject> channels();

    /**
     * The programmes of a channel that start in [fromMs, toMs), each with "id", "title", "start"
     * and "end" (ms since the epoch) and, for an episode of a series, "seriesId".
     */
    List<JSONObject> between(String channelId, long fromMs, long toMs);
}
