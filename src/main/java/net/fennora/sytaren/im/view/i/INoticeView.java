package net.fennora.sytaren.im.view.i;

/** The room notice screen, as ImNoticePresenter drives it. */
public interface INoticeView {
    void onBackFromNotice();

    void onCancelEditNotice();

    void onErrContent();

    void onNoticePublishFailure();

    /**
     * The only callback here that hands a value back to the presenter.
     */
    String onNoticePublishSuccess();

    void onPublishNotice();

    void onStartEditNotice(boolean isInEdit);

    /**
     * maxWord is the limit the text went over.
     */
    void onOverMaxRemind(int maxWord);
}
