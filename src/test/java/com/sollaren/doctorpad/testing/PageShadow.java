package com.sollaren.doctorpad.testing;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part of the page: Robolectric's WebView runs no script and drops posted messages, so
 * this records what the app posts to the page and the scripts it evaluates, for a test to play the
 * page's answers.
 */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * The lists run in step: posted[i] went to targets[i], and scripts[i] came with callbacks[i].
     */
    public final List<WebMessage> posted = new ArrayList<>();
    public final List<Uri> targets = new ArrayList<>();
    public final List<String> scripts = new ArrayList<>();
    private final List<ValueCallback<String>> callbacks = new ArrayList<>();
    @RealObject private WebView real;

    /** The host's report of a page load: started, then finished, for the URL the view shows. */
    public void loaded() {
        // Started before finished, the order a WebViewClient sees from a real load.
        getWebViewClient().onPageStarted(real, real.getUrl(), null);
        getWebViewClient().onPageFinished(real, real.getUrl());
    }

    @Implementation
    protected void postWebMessage(WebMessage message, Uri targetOrigin) {
        posted.add(message);
        targets.add(targetOrigin);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        // Robolectric's own handling still runs; this only adds the record.
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    /** The page's end of the channel last handed over with this handshake, or null. */
    public RoboWebMessagePort port(String handshake) {
        // Newest first, so a handshake posted again after a reload wins. The matching message must
        // carry a port, and its first port is taken as the page's end.
        for (int i = posted.size() - 1; i >= 0; i--) {
            WebMessage message = posted.get(i);
            if (handshake.equals(message.getData())) return (RoboWebMessagePort) message.getPorts()[0];
        }
        return null;
    }

    /** Answers the latest evaluated script that contains the fragment, as the page would. */
    public void answer(String fragment, String value) {
        // Newest first. A matching script without a callback fails rather than falling through to
        // an older match.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(fragment)) {
                ValueCallback<String> callback = callbacks.get(i);
                if (callback == null) throw new AssertionError("no callback for " + fragment);
                callback.onReceiveValue(value);
                return;
            }
        }
        throw new AssertionError("no script with " + fragment);
    }
}
