/*
 * Covers the taps on each profile row (avatar, nickname, phone, QQ, WeChat, car model, sex, age,
 * account removal), the checks of whether the phone, QQ and WeChat are bound, and the back action.
 */
package net.fennora.sytaren.system.view.sub_inter;

import net.fennora.sytaren.bridge.SharePlatform;

/**
 * The profile page: each row of the profile and what tapping it does.
 */
public interface IPersonalDetailsView {
    void setTopTitle();

    void onClickTopLeftButton();

    void onClickListViewItem(int position);

    void clickAvatar();

    void clickNickName();

    boolean isBindPhone();

    String getPhoneNum();

    String getNickname();

    void clickPhoneNum();

    boolean isBindQQ();

    void clickQQ();

    boolean isBindWechat();

    void clickWechat();

    void BindThird(SharePlatform platform);

    void clickCarModel();

    void clickSex();

    void clickAge();

    void clickDestroyAccount();

    void onClickBack();

    void onSetAdapter();
}
