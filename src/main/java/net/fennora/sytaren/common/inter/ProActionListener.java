package net.fennora.sytaren.common.inter;

import android.app.Activity;

/**
 * Checks whether a paid function (e.g. true mirroring) may be used now, and tells the result to
 * the entity's listener. system.pay.CustomChargeManger implements it.
 */
public interface ProActionListener {

    /**
     * The result arrives through the entity's listener, not as a return value, so it may come
     * later.
     */
    void checkPro(Activity activity, CheckProEntity entity);

    interface OnCheckResultListener {
        void onShowDialog(int cause);

        void onSupportUse();

        void onDismiss();

        void onNotSupportUse(int reasonCode);
    }

    /**
     * What to check (function type, channel, head unit id, source) and whom to tell.
     */
    class CheckProEntity {
        /**
         * This listener is final and set only by the constructor, so every check reports to it.
         */
        private final OnCheckResultListener listener;
        private int type;
        private String channel;
        private String mHuid;
        /**
         * Until they are set, these fields stay false, 0 or null.
         */
        private boolean hideLastRemand;
        private int source;

        public CheckProEntity(OnCheckResultListener listener) {
            this.listener = listener;
        }

        public OnCheckResultListener getListener() {
            return listener;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getChannel() {
            return channel;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        /**
         * The getter and setter keep the m prefix of the field in their names.
         */
        public String getmHuid() {
            return mHuid;
        }

        public void setmHuid(String huid) {
            this.mHuid = huid;
        }

        public boolean isHideLastRemand() {
            return hideLastRemand;
        }

        public void setHideLastRemand(boolean hideLastRemand) {
            this.hideLastRemand = hideLastRemand;
        }

        public int getSource() {
            return source;
        }

        public void setSource(int source) {
            this.source = source;
        }
    }
}
