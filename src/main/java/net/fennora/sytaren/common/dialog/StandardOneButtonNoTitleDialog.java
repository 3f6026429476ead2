package net.fennora.sytaren.common.dialog;

/**
 * Standard dialog without title and with the single centre button; the enter text labels that
 * button.
 */
public class StandardOneButtonNoTitleDialog extends StandardNoTitleDialog {

    public StandardOneButtonNoTitleDialog(VirtualDialogLayer virtualDialogLayer) {
        super(virtualDialogLayer);
    }

    @Override
    public void initView() {
        super.initView();
        // Copies the layout's enter label onto the centre button, so both show the same text from
        // the start.
        setCenterEnterText(vEnter.getText().toString());
    }

    @Override
    public void setEnterText(String text) {
        super.setEnterText(text);
        // Keeps the centre button label in step with every later change of the enter text.
        setCenterEnterText(text);
    }
}
