/*
 * Describes the outcome of matching a sentence against the car's registered commands: CMDSModel
 * pairs a function id with its registered command text, and CMDSResult wraps an optional match as
 * a VoiceSlaver.ProcessResult. The result code is derived from whether a model was given but can
 * be replaced later, and the model is also returned as the result's object.
 */
package net.fennora.sytaren.speech.slaver;

/**
 * The car's own commands (the words the car registered): what matching a sentence against them
 * gives.
 */
public class SlaverCMDS {

    /**
     * One command of the car.
     */
    public static class CMDSModel {
        private final int funId;
        private final String regCmd;

        public CMDSModel(int funId, String regCmd) {
            this.funId = funId;
            this.regCmd = regCmd;
        }

        public int getFunId() {
            return funId;
        }

        public String getRegCmd() {
            return regCmd;
        }

        @Override
        public String toString() {
            return "CMDSModel{" + funId + ", " + regCmd + "}";
        }
    }

    /**
     * Succeed with the command matched, else Fail without one.
     */
    public static class CMDSResult extends net.fennora.sytaren.speech.presenter.VoiceSlaver.ProcessResult {
        private final CMDSModel cmdsModel;
        private net.fennora.sytaren.speech.presenter.VoiceSlaver.ProcessResultCode resultCode;
        public String ttsString;
        /**
         * Defaults to true, so a result reports exit unless setExit(false) is called.
         */
        private boolean exit = true;

        public CMDSResult(CMDSModel cmdsModel) {
            this.cmdsModel = cmdsModel;
            // A null model gives Fail and any other model Succeed; setResultCode can replace the
            // code afterwards without changing the model.
            this.resultCode = cmdsModel != null ? net.fennora.sytaren.speech.presenter.VoiceSlaver.ProcessResultCode.Succeed
                    : net.fennora.sytaren.speech.presenter.VoiceSlaver.ProcessResultCode.Fail;
        }

        public CMDSModel getCmdsModel() {
            return cmdsModel;
        }

        public void setResultCode(net.fennora.sytaren.speech.presenter.VoiceSlaver.ProcessResultCode resultCode) {
            this.resultCode = resultCode;
        }

        public void setExit(boolean exit) {
            this.exit = exit;
        }

        @Override
        public net.fennora.sytaren.speech.presenter.VoiceSlaver.ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public String getTTS() {
            // Null unless a caller sets the public ttsString field.
            return ttsString;
        }

        @Override
        public Object getObject() {
            return cmdsModel;
        }

        @Override
        public boolean isExit() {
            return exit;
        }
    }
}
