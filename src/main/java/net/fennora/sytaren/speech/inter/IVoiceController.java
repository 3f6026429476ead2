package net.fennora.sytaren.speech.inter;

/**
 * A car-side layer that voice commands can drive.
 */
public interface IVoiceController extends IBaseController {
}
