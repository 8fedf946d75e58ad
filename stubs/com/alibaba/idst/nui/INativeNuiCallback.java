// Stand-in for the NUI speech SDK (not served by any registry): the recognizer's callbacks.
package com.alibaba.idst.nui;

public interface INativeNuiCallback {
    void onNuiEventCallback(Constants.NuiEvent event, int retCode, int arg2, KwsResult kws, AsrResult asr);
    /** Fills buffer with up to length bytes of 16-bit PCM; returns the count, or below 0 when no audio can be had. */
    int onNuiNeedAudioData(byte[] buffer, int length);
    void onNuiAudioStateChanged(Constants.AudioState state);
    void onNuiAudioRMSChanged(float value);
    void onNuiVprEventCallback(Constants.NuiVprEvent event);
    void onNuiLogTrackCallback(Constants.LogLevel level, String log);
}
