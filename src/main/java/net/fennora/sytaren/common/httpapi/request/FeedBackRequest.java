/*
 * Body of a feedback submission: action_name names the operation, time stamps it, and Data holds
 * category, module, freq, content and contract.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Submits a feedback.
 */
public class FeedBackRequest extends BaseRequest {
    private String action_name;
    /**
     * time is a string, so its format is up to the caller.
     */
    private String time;
    private Data data;

    public void setAction_name(String action_name) {
        this.action_name = action_name;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Nested payload held in data; every field is a string and stays null unless set.
     */
    public static class Data {
        private String category;
        private String module;
        private String freq;
        private String content;
        private String contract;

        public void setCategory(String category) {
            this.category = category;
        }

        public void setModule(String module) {
            this.module = module;
        }

        public void setFreq(String freq) {
            this.freq = freq;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setContract(String contract) {
            this.contract = contract;
        }
    }
}
