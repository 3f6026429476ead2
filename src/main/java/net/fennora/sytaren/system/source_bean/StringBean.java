/*
 * Reads a fixed set of texts once into a process-wide instance, whose public final fields the
 * pages read directly instead of looking up the resources each time. The instance is never
 * rebuilt, so each text is the one resolved in the context's configuration at the first
 * getInstance call.
 */
package net.fennora.sytaren.system.source_bean;

import android.content.Context;

import net.fennora.sytaren.system.R;

/**
 * The texts of the personal and offline-map pages, read once from the resources of the same
 * names.
 */
public class StringBean {
    /**
     * Set by the first getInstance call and never replaced, so the context passed to any later
     * call is not used.
     */
    private static StringBean instance;

    /**
     * Each field holds the text of the resource with the same name and is set exactly once in the
     * constructor, so none can change after creation.
     */
    public final String car_conn;
    public final String milestone_ranking;
    public final String my_foot_mark;
    public final String off_map;
    public final String settings;
    public final String suggestion_feedback;
    public final String system_buy_hardware;
    public final String system_feed_back_text;
    public final String system_find_car;
    /**
     * The texts named system_offline_ belong to the offline-map page. Like the rest, they are
     * resolved only once, so a row drawn after a language change still shows the first language.
     */
    public final String system_offline_cancel;
    public final String system_offline_continue;
    public final String system_offline_curr_locatedCity;
    public final String system_offline_delete;
    public final String system_offline_download;
    public final String system_offline_downloaded;
    public final String system_offline_downloading;
    public final String system_offline_error;
    public final String system_offline_has_update;
    public final String system_offline_hk_macao;
    public final String system_offline_hongkang;
    public final String system_offline_macao;
    public final String system_offline_municipality;
    public final String system_offline_national_overview;
    public final String system_offline_pause;
    public final String system_offline_unzipping;
    public final String system_offline_waiting;
    /**
     * The texts named system_personal_details_ belong to the personal details page. Adding one
     * means a field here and a matching line in the constructor, or the blank final field will not
     * compile.
     */
    public final String system_personal_details_age;
    public final String system_personal_details_avatar;
    public final String system_personal_details_car_model;
    public final String system_personal_details_change_nickname;
    public final String system_personal_details_connot_unbind_only_one_text;
    public final String system_personal_details_nick;
    public final String system_personal_details_not_bind_text;
    public final String system_personal_details_not_set_text;
    public final String system_personal_details_page;
    public final String system_personal_details_phone;
    public final String system_personal_details_qq;
    public final String system_personal_details_select_gallery;
    public final String system_personal_details_sex;
    public final String system_personal_details_title;
    public final String system_personal_details_wechat;
    public final String system_scan_hardware;
    /**
     * Field names copy the resource names exactly, spelling included, so a renamed resource needs
     * its field and its constructor line renamed together.
     */
    public final String system_user_login_text_erro_phone_number;
    public final String system_user_login_text_get;
    public final String system_user_login_text_login;
    public final String system_user_login_text_please_input_phone;
    public final String system_user_login_text_userlogin;
    public final String system_vip;
    public final String taobao_shop;
    /**
     * The fields have no getters, so callers see exactly the value read at construction.
     */
    public final String tpms;

    /**
     * Reads every text with getString on the given context. The order of the lines carries no
     * meaning, but each final field must be assigned here exactly once.
     */
    private StringBean(Context context) {
        // Each line resolves one resource id to text in the context's current language. The result
        // is a plain String, so it does not follow later configuration changes.
        car_conn = context.getString(R.string.car_conn);
        milestone_ranking = context.getString(R.string.milestone_ranking);
        my_foot_mark = context.getString(R.string.my_foot_mark);
        off_map = context.getString(R.string.off_map);
        settings = context.getString(R.string.settings);
        suggestion_feedback = context.getString(R.string.suggestion_feedback);
        system_buy_hardware = context.getString(R.string.system_buy_hardware);
        system_feed_back_text = context.getString(R.string.system_feed_back_text);
        system_find_car = context.getString(R.string.system_find_car);
        system_offline_cancel = context.getString(R.string.system_offline_cancel);
        system_offline_continue = context.getString(R.string.system_offline_continue);
        system_offline_curr_locatedCity = context.getString(R.string.system_offline_curr_locatedCity);
        system_offline_delete = context.getString(R.string.system_offline_delete);
        system_offline_download = context.getString(R.string.system_offline_download);
        system_offline_downloaded = context.getString(R.string.system_offline_downloaded);
        system_offline_downloading = context.getString(R.string.system_offline_downloading);
        system_offline_error = context.getString(R.string.system_offline_error);
        system_offline_has_update = context.getString(R.string.system_offline_has_update);
        system_offline_hk_macao = context.getString(R.string.system_offline_hk_macao);
        system_offline_hongkang = context.getString(R.string.system_offline_hongkang);
        system_offline_macao = context.getString(R.string.system_offline_macao);
        system_offline_municipality = context.getString(R.string.system_offline_municipality);
        system_offline_national_overview = context.getString(R.string.system_offline_national_overview);
        system_offline_pause = context.getString(R.string.system_offline_pause);
        system_offline_unzipping = context.getString(R.string.system_offline_unzipping);
        system_offline_waiting = context.getString(R.string.system_offline_waiting);
        system_personal_details_age = context.getString(R.string.system_personal_details_age);
        system_personal_details_avatar = context.getString(R.string.system_personal_details_avatar);
        system_personal_details_car_model = context.getString(R.string.system_personal_details_car_model);
        system_personal_details_change_nickname = context.getString(R.string.system_personal_details_change_nickname);
        system_personal_details_connot_unbind_only_one_text = context.getString(R.string.system_personal_details_connot_unbind_only_one_text);
        system_personal_details_nick = context.getString(R.string.system_personal_details_nick);
        system_personal_details_not_bind_text = context.getString(R.string.system_personal_details_not_bind_text);
        system_personal_details_not_set_text = context.getString(R.string.system_personal_details_not_set_text);
        system_personal_details_page = context.getString(R.string.system_personal_details_page);
        system_personal_details_phone = context.getString(R.string.system_personal_details_phone);
        system_personal_details_qq = context.getString(R.string.system_personal_details_qq);
        system_personal_details_select_gallery = context.getString(R.string.system_personal_details_select_gallery);
        system_personal_details_sex = context.getString(R.string.system_personal_details_sex);
        system_personal_details_title = context.getString(R.string.system_personal_details_title);
        system_personal_details_wechat = context.getString(R.string.system_personal_details_wechat);
        system_scan_hardware = context.getString(R.string.system_scan_hardware);
        system_user_login_text_erro_phone_number = context.getString(R.string.system_user_login_text_erro_phone_number);
        system_user_login_text_get = context.getString(R.string.system_user_login_text_get);
        system_user_login_text_login = context.getString(R.string.system_user_login_text_login);
        system_user_login_text_please_input_phone = context.getString(R.string.system_user_login_text_please_input_phone);
        system_user_login_text_userlogin = context.getString(R.string.system_user_login_text_userlogin);
        system_vip = context.getString(R.string.system_vip);
        taobao_shop = context.getString(R.string.taobao_shop);
        tpms = context.getString(R.string.tpms);
    }

    /**
     * Synchronized so that two threads calling for the first time at once cannot build two
     * instances; after the first call it only returns the stored one.
     */
    public static synchronized StringBean getInstance(Context context) {
        if (instance == null) {
            // The application context is preferred so the singleton keeps no activity; the given
            // context stands in only when no application context is returned.
            instance = new StringBean(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
