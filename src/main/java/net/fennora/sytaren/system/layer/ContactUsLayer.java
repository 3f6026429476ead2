/*
 * Shows the contact-us layer from layer_contacts_us. onCreate binds two hint texts and a QR image,
 * and onThemeChanged recolours the hints, so it needs onCreate to have run first.
 */
package net.fennora.sytaren.system.layer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;

public class ContactUsLayer extends SettingBaseLayer {

    private TextView tv_hint1, tv_hint2;
    ImageView iv_qrcode;

    @Override
    public int getLayoutId() {
        return R.layout.layer_contacts_us;
    }


    /**
     * The two hints get different colours: tv_hint2 uses c_t12 and tv_hint1 uses c_t13. The QR
     * image is not themed.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        tv_hint2.setTextColor(theme.color(R.color.c_t12));
        tv_hint1.setTextColor(theme.color(R.color.c_t13));
    }

    @Override
    public void onCreate(View parentView) {
        super.onCreate(parentView);
        tv_hint1 = (TextView) parentView.findViewById(R.id.tv_hint1);
        tv_hint2 = (TextView) parentView.findViewById(R.id.tv_hint2);
        iv_qrcode = (ImageView) parentView.findViewById(R.id.iv_qrcode);
    }

    @Override
    public String TAG() {
        return "ContactUsLayer";
    }
}
