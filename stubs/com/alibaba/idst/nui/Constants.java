// Stand-in for the NUI speech SDK (not served by any registry): the constants NlsVoiceClient uses.
package com.alibaba.idst.nui;

public class Constants {
    public enum ModeType { MODE_TTS }
    public enum LogLevel { LOG_LEVEL_NONE }
    public enum VadMode { TYPE_P2T }
    public enum NuiEvent { EVENT_ASR_STARTED, EVENT_ASR_PARTIAL_RESULT, EVENT_ASR_RESULT, EVENT_ASR_ERROR, EVENT_MIC_ERROR }
    public enum AudioState { STATE_OPEN, STATE_CLOSE, STATE_PAUSE }
    public enum NuiVprEvent {}
}
