// Stand-in for the NUI speech SDK (not served by any registry): the synthesizer's callbacks.
package com.alibaba.idst.nui;

public interface INativeTtsCallback {
    enum TtsEvent { TTS_EVENT_START, TTS_EVENT_END, TTS_EVENT_CANCEL, TTS_EVENT_ERROR }

    void onTtsEventCallback(TtsEvent event, String requestId, int code);
    void onTtsDataCallback(String requestId, int length, byte[] data);
    void onTtsVolCallback(int value);
    void onTtsLogTrackCallback(Constants.LogLevel level, String log);
}
