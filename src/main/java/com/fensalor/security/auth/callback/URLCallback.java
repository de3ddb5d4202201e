package com.fensalor.security.auth.callback;

import java.io.Serializable;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the URL of the server to log in to.
 */
public class URLCallback implements Callback, Serializable {

    private String prompt;
    private String defaultURL;
    private String url;

    public URLCallback(String prompt, String defaultURL) {
        this.prompt = prompt;
        this.defaultURL = defaultURL;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getDefaultURL() {
        return defaultURL;
    }

    /**
     * Returns the URL set by the handler, or the default URL when the
     * handler set none.
     */
    public String getURL() {
        return url != null ? url : defaultURL;
    }

    public void setURL(String url) {
        this.url = url;
    }
}
