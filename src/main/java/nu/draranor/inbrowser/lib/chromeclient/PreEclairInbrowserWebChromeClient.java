/*
 * Chrome client for older platforms that keeps the base client's behaviour but overrides onPause
 * to do nothing.
 */
package nu.draranor.inbrowser.lib.chromeclient;

/**
 * Chrome client for versions before Eclair MR1: progress, title and favicon only, no fullscreen
 * video.
 */
public class PreEclairInbrowserWebChromeClient extends InbrowserWebChromeClient {

    public PreEclairInbrowserWebChromeClient() {
        super();
    }

    @Override
    public void onPause() {
    }
}
