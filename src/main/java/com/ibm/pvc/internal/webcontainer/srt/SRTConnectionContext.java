package com.ibm.pvc.internal.webcontainer.srt;

/**
 * The connection context of this container. WebContainer keeps one per thread and never
 * releases it.
 */
public class SRTConnectionContext extends com.ibm.ws.webcontainer.srt.SRTConnectionContext {

    public SRTConnectionContext() {
        super();
    }
}
