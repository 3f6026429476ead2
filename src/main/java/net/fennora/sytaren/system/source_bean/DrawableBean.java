/*
 * Loads a fixed set of icons once into a process-wide instance, so every page gets the same loaded
 * drawables instead of reading the resources again.
 */
package net.fennora.sytaren.system.source_bean;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import net.fennora.sytaren.system.R;

/**
 * The icons of the personal and offline-map pages, read once from the resources of the same
 * names.
 */
public class DrawableBean {
    /**
     * Created by the first getInstance call and kept for the life of the process; later calls do
     * not use the context they pass.
     */
    private static DrawableBean instance;

    public final Drawable system_offline_downarrow;
    public final Drawable system_offline_rightarrow;
    public final Drawable system_personal_iv_findcar;
    public final Drawable system_personal_iv_footprint;
    public final Drawable system_personal_iv_hardsoftconn;
    public final Drawable system_personal_iv_offmap;
    public final Drawable system_personal_iv_ranklist;
    public final Drawable system_vip;

    /**
     * Each field takes the drawable of the resource with its own name. All are read at
     * construction, so the first getInstance call pays the full loading cost.
     */
    private DrawableBean(Context context) {
        system_offline_downarrow = ContextCompat.getDrawable(context, R.drawable.system_offline_downarrow);
        system_offline_rightarrow = ContextCompat.getDrawable(context, R.drawable.system_offline_rightarrow);
        system_personal_iv_findcar = ContextCompat.getDrawable(context, R.drawable.system_personal_iv_findcar);
        system_personal_iv_footprint = ContextCompat.getDrawable(context, R.drawable.system_personal_iv_footprint);
        system_personal_iv_hardsoftconn = ContextCompat.getDrawable(context, R.drawable.system_personal_iv_hardsoftconn);
        system_personal_iv_offmap = ContextCompat.getDrawable(context, R.drawable.system_personal_iv_offmap);
        system_personal_iv_ranklist = ContextCompat.getDrawable(context, R.drawable.system_personal_iv_ranklist);
        system_vip = ContextCompat.getDrawable(context, R.drawable.system_vip);
    }

    public static synchronized DrawableBean getInstance(Context context) {
        if (instance == null) {
            // The application context is preferred so the singleton does not hold an activity; the
            // given context is used only when no application context is returned.
            instance = new DrawableBean(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
