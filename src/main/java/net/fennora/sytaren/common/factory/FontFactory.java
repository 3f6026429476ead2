/*
 * Applies one custom typeface to text widgets created during layout inflation. setFactory installs
 * an instance on a LayoutInflater only in SDK mode and only when the SDK UI config supplies a
 * typeface. It stores that typeface in a static field that every instance reads. onCreateView then
 * builds the matching widget for a handful of TextView-based tag names and sets that typeface on
 * it. isAssetFileExist is a separate helper that checks whether an asset path can be opened.
 */
package net.fennora.sytaren.common.factory;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.IOException;
import java.io.InputStream;

import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.config.local.EcUiConfig;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;

public class FontFactory implements LayoutInflater.Factory2 {

    private static final String TAG = "FontFactory";
    private static Typeface typeface;

    /**
     * 判断 asset file 是否存在
     *
     * @param context  环境
     * @param savePath save path
     * @return boolean 是否存在
     */
    public static boolean isAssetFileExist(Context context, String savePath) {
        boolean isAssetFileExist = false;
        AssetManager am = context.getAssets();
        // Existence is tested by opening the asset, and any IOException, such as one for a missing
        // path, yields false.
        try {
            InputStream is = am.open(savePath);
            if (null != is) {
                is.close();
                isAssetFileExist = true;
                L.d(TAG, "setFactory, asset path = " + savePath);
            }
        } catch (IOException e) {
            isAssetFileExist = false;
        }
        if (!isAssetFileExist) {
            L.d(TAG, "isAssetFileExist = false, asset file path: " + savePath);
        }
        return isAssetFileExist;
    }

    public static void setFactory(Context context, LayoutInflater lf) {
        // LayoutInflater accepts a Factory2 only once and throws if one is already set, so an
        // inflater that already has one is left unchanged.
        if (lf.getFactory2() == null) {
            if (Config.isSdk()) {
                final EcUiConfig uiConfig = KeyConfig.sdkConfig().getUiConfig();
                if (uiConfig == null) return;
                // The typeface is static, so a later call that reaches this line changes the font
                // used by every FontFactory already installed.
                typeface = uiConfig.getTypeface();
                if (typeface == null) return;
                lf.setFactory2(new FontFactory());
            }
        }
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Returning null for the root view, or for any name not listed below, lets the inflater
        // create the view in its usual way.
        if (parent == null) {
            return null;
        }
        TextView tv = null;
        // Names match only the bare framework tags, so fully qualified or library class names fall
        // through and keep their default font.
        if (name.equals("TextView")) {
            tv = new TextView(context, attrs);
            tv.setTypeface(typeface);
        } else if (name.equals("Button")) {
            tv = new Button(context, attrs);
            tv.setTypeface(typeface);
        } else if (name.equals("EditText")) {
            tv = new EditText(context, attrs);
            tv.setTypeface(typeface);
        } else if (name.equals("RadioButton")) {
            tv = new RadioButton(context, attrs);
            tv.setTypeface(typeface);
        } else if (name.equals("CheckBox")) {
            tv = new CheckBox(context, attrs);
            tv.setTypeface(typeface);
        } else if (name.equals("ToggleButton")) {
            tv = new ToggleButton(context, attrs);
            tv.setTypeface(typeface);
        } else if (name.equals("CheckedTextView")) {
            tv = new CheckedTextView(context, attrs);
            tv.setTypeface(typeface);
        } else if (name.equals("AutoCompleteTextView")) {
            tv = new AutoCompleteTextView(context, attrs);
            tv.setTypeface(typeface);
        } else if (name.equals("MultiAutoCompleteTextView")) {
            tv = new MultiAutoCompleteTextView(context, attrs);
            tv.setTypeface(typeface);
        }
        return tv;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // This variant without a parent always returns null, leaving view creation to the
        // inflater.
        return null;
    }
}
