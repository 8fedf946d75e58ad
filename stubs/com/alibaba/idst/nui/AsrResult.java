// Stand-in for the NUI speech SDK (not served by any registry): a recognition result.
package com.alibaba.idst.nui;

public class AsrResult {
    /** JSON: {"payload":{"result":"…"}}. */
    public String asrResult;
}
