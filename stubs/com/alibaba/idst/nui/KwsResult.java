// Stand-in for the NUI speech SDK (not served by any registry): a keyword-spotting result, never produced here.
package com.alibaba.idst.nui;

public class KwsResult {}
