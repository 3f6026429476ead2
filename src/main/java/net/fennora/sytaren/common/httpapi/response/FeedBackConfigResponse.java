/*
 * Feedback form config: one Configs object holding three string lists, CATEGORY, MODULE and FREQ,
 * each a set of choices for the form.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.util.ArrayList;

/**
 * Choices of the feedback form.
 */
public class FeedBackConfigResponse {
    private Configs configs;

    public Configs getConfigs() {
        return configs;
    }

    public static class Configs {
        /**
         * Each list is null when the answer leaves it out, and the getters return it as is.
         */
        private ArrayList<String> CATEGORY;
        private ArrayList<String> MODULE;
        private ArrayList<String> FREQ;

        public ArrayList<String> getCATEGORY() {
            return CATEGORY;
        }

        public ArrayList<String> getMODULE() {
            return MODULE;
        }

        public ArrayList<String> getFREQ() {
            return FREQ;
        }
    }
}
