// Stand-in for the VisualOn OSMP SDK, which can't be had: the SDK's enums. The values are its own.
package com.visualon.OSMPPlayer;

public class VOOSMPType {
    public enum VO_OSMP_RETURN_CODE {
        VO_OSMP_ERR_NONE,
        /** The call does not fit the player's state, e.g. start() before the source is open. */
        VO_OSMP_ERR_STATUS,
        /** A synchronous open could not fetch or read the playlist. */
        VO_OSMP_ERR_SOURCE;

        public int getValue() {
            return ordinal();
        }
    }

    public enum VO_OSMP_ASPECT_RATIO {
        VO_OSMP_RATIO_ORIGINAL, VO_OSMP_RATIO_AUTO, VO_OSMP_RATIO_00, VO_OSMP_RATIO_11,
        VO_OSMP_RATIO_43, VO_OSMP_RATIO_169, VO_OSMP_RATIO_21, VO_OSMP_RATIO_2331, VO_OSMP_RATIO_MAX;

        public int getValue() {
            return ordinal();
        }

        /** Unknown values give VO_OSMP_RATIO_AUTO. */
        public static VO_OSMP_ASPECT_RATIO valueOf(int value) {
            return value >= 0 && value < values().length ? values()[value] : VO_OSMP_RATIO_AUTO;
        }
    }

    /** Bit flags, OR-ed by the caller. */
    public enum VO_OSMP_DECODER_TYPE {
        VO_OSMP_DEC_VIDEO_SW, VO_OSMP_DEC_AUDIO_SW;

        public int getValue() {
            return 1 << ordinal();
        }
    }

    public enum VO_OSMP_PLAYER_ENGINE {
        VO_OSMP_VOME2_PLAYER
    }

    public enum VO_OSMP_SRC_FLAG {
        VO_OSMP_FLAG_SRC_OPEN_SYNC, VO_OSMP_FLAG_SRC_OPEN_ASYNC
    }

    public enum VO_OSMP_SRC_FORMAT {
        VO_OSMP_SRC_AUTO_DETECT
    }
}
