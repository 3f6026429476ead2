/*
 * History answer in which each NaviHistory is one trip keyed by navi_code, with its origin and
 * destination names, distance, top speed, start time and duration. The counters and mileage at the
 * top level sit beside the page of trips. Reupload holds navi_code strings split into two lists,
 * and user_reward_info carries the reward.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.util.List;

/**
 * Navigation history of the user: a page of trips, totals, which uploaded trips the server kept
 * (valid) or refused (invalid), and the reward.
 */
public class FootMarkResponse {
    private List<NaviHistory> navi_history;
    private Reupload reupload;
    private int total_num;
    private int over_cities;
    private int rest_total_num;
    /**
     * A float, while the per-trip distance is a double.
     */
    private float mileage;
    /**
     * All points come as one string, not a list; this class does no parsing of it.
     */
    private String navi_all_points;
    private UserRewardInfo user_reward_info;

    public List<NaviHistory> getNavi_history() {
        return navi_history;
    }

    public Reupload getReupload() {
        return reupload;
    }

    public int getTotal_num() {
        return total_num;
    }

    public int getOver_cities() {
        return over_cities;
    }

    public int getRest_total_num() {
        return rest_total_num;
    }

    public float getMileage() {
        return mileage;
    }

    public String getNavi_all_points() {
        return navi_all_points;
    }

    public UserRewardInfo getUser_reward_info() {
        return user_reward_info;
    }

    public static class NaviHistory {
        private String navi_code;
        private String origin_name;
        private String destination_name;
        /**
         * Both distance and max_sph are doubles; the class fixes no unit for either.
         */
        private double distance;
        private double max_sph;
        /**
         * Both start_time and spend_time are longs; the class fixes no unit for them.
         */
        private long start_time;
        private long spend_time;

        public String getNavi_code() {
            return navi_code;
        }

        public String getOrigin_name() {
            return origin_name;
        }

        public String getDestination_name() {
            return destination_name;
        }

        public double getDistance() {
            return distance;
        }

        public double getMax_sph() {
            return max_sph;
        }

        public long getStart_time() {
            return start_time;
        }

        public long getSpend_time() {
            return spend_time;
        }
    }

    public static class Reupload {
        private List<String> valid;
        private List<String> invalid;

        public List<String> getValid() {
            return valid;
        }

        public List<String> getInvalid() {
            return invalid;
        }
    }
}
