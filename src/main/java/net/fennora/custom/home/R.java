package net.fennora.custom.home;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int radius = 2130969840;
    }

    public static final class color {
        private color() {
        }

        public static final int black_50 = 2131099823;
        public static final int ripple_disable = 2131101426;
        public static final int ripple_pause = 2131101429;
        public static final int ripple_pressed = 2131101430;
        public static final int white_50 = 2131101645;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_close = 2131232170;
        public static final int shape_card_bg = 2131234906;
        public static final int theme_ivi_home_img_icmask_pause = 2131235448;
        public static final int theme_ivi_third_ic_delete = 2131235845;
        public static final int theme_ivi_third_ic_install = 2131235847;
    }

    public static final class id {
        private id() {
        }

        public static final int draggable_grid = 2131298238;
        public static final int iv_constraintLayout = 2131299173;
        public static final int iv_hint_point = 2131299257;
        public static final int iv_icon = 2131299267;
        public static final int iv_new_subscript = 2131299336;
        public static final int iv_pause = 2131299356;
        public static final int iv_progress = 2131299381;
        public static final int iv_subscript = 2131299452;
        public static final int tag_palace_grid = 2131301810;
        public static final int tv_title = 2131302884;
        public static final int v_click = 2131303209;
    }

    public static final class layout {
        private layout() {
        }

        public static final int layout_palace_grid = 2131493726;
        public static final int palace_grid_item = 2131494469;
        public static final int palace_grid_item_custom = 2131494470;
    }

    public static final class styleable {
        private styleable() {
        }

        /**
         * Attributes that can be used with a CornerRadiusImageView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #CornerRadiusImageView_radius net.fennora.custom.home:radius}</code></td><td></td></tr>
         * </table>
         *
         * @see #CornerRadiusImageView_radius
         */
        public static final int[] CornerRadiusImageView = {
                2130969840
        };
        /**
         * <p>This symbol is the offset where the {@link net.fennora.custom.home.R.attr#radius}
         * attribute's value can be found in the {@link #CornerRadiusImageView} array.
         *
         * @attr name net.fennora.custom.home:radius
         */
        public static final int CornerRadiusImageView_radius = 0;
    }
}
