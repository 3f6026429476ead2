package net.fennora.sytaren.common.httpapi.response;

/**
 * WeChat user bound to the account, or none.
 */
public class WechatBindStatusResponse {
    /**
     * Null when no WeChat user is bound; check it before reading fields.
     */
    private WechatUser user_info;

    public WechatUser getUser_info() {
        return user_info;
    }

    public static class WechatUser {
        private String nickname;
        private String headimgurl;
        /**
         * sex is the int code as sent; its values are not mapped here.
         */
        private int sex;

        public String getNickname() {
            return nickname;
        }

        public String getHeadimgurl() {
            return headimgurl;
        }

        public int getSex() {
            return sex;
        }
    }
}
