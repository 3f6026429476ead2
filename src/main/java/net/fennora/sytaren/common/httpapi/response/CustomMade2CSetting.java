/*
 * Customisation answer: a list of switches, each with a name, a string value, int paid and trial
 * flags and an extra title.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.util.List;

/**
 * Paid switches of the customisation: whether each is shown, paid or on trial.
 */
public class CustomMade2CSetting {
    private List<CustomerSettingsBean> customer_settings;

    public List<CustomerSettingsBean> getCustomer_settings() {
        return customer_settings;
    }

    public static class CustomerSettingsBean {
        private String switch_name;
        /**
         * The value is kept as a string whatever kind of switch it belongs to.
         */
        private String switch_value;
        private int is_paid;
        private int is_trial;
        /**
         * Extra title text sent with the switch; null when the answer leaves it out.
         */
        private String ext_title;

        public String getSwitch_name() {
            return switch_name;
        }

        public String getSwitch_value() {
            return switch_value;
        }

        public int getIs_paid() {
            return is_paid;
        }

        public int getIs_trial() {
            return is_trial;
        }

        public String getExt_title() {
            return ext_title;
        }
    }
}
