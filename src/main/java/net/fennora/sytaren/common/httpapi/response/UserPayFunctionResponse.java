package net.fennora.sytaren.common.httpapi.response;

/**
 * Whether a function is charged (switch_value 1), whether it is paid and until when (seconds).
 */
public class UserPayFunctionResponse {
    private PayFunction pay_function;

    public PayFunction getPay_function() {
        return pay_function;
    }

    public static class PayFunction {
        private String function_name;
        private int switch_id;
        private int switch_value;
        private int is_paid;
        private long expire_time;

        public String getFunction_name() {
            return function_name;
        }

        public int getSwitch_id() {
            return switch_id;
        }

        public int getSwitch_value() {
            return switch_value;
        }

        public int getIs_paid() {
            return is_paid;
        }

        /**
         * Only is_paid can change after parsing; isPaid and isPaidExpired read the new value.
         */
        public void setIs_paid(int is_paid) {
            this.is_paid = is_paid;
        }

        public long getExpire_time() {
            return expire_time;
        }

        /**
         * Any switch_value other than 1 counts as not charged.
         */
        public boolean isOpen() {
            return switch_value == 1;
        }

        public boolean isPaid() {
            return is_paid == 1;
        }

        /**
         * A payment with an expiry time (seconds) that has passed; 0 means it never expires.
         */
        public boolean isPaidExpired() {
            // The multiplication is done in long, so a seconds value up to about 9.2e15 cannot
            // overflow when it is turned into ms.
            return isPaid() && expire_time > 0 && expire_time * 1000 < System.currentTimeMillis();
        }
    }
}
