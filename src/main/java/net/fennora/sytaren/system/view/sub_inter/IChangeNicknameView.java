package net.fennora.sytaren.system.view.sub_inter;

/**
 * A page that edits one text field of the profile.
 */
public interface IChangeNicknameView {
    void setTopTitle();

    void onClickTopLeftButton();

    String getNickname();

    /**
     * Which profile field is edited; onSaveSuccess gets it back with the saved text.
     */
    String getFieldName();

    void onSaveSuccess(String fieldName, String fieldData);
}
