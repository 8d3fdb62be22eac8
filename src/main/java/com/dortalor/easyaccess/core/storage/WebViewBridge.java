/*
 * Lets native code call JavaScript functions in a WebView. callJavascript builds the call text
 * from a function name and arguments and runs it on the WebView's thread. quote turns a string
 * into a single-quoted JavaScript literal that can be passed as one of those arguments.
 */
package com.dortalor.easyaccess.core.storage;

import android.webkit.WebView;

public class WebViewBridge {

    protected WebView webView;

    public WebViewBridge(WebView webView) {
        this.webView = webView;
    }


    public void callJavascript(String functionName, Object... args) {
        // Posting moves the work to the WebView's thread, where evaluateJavascript must run; the
        // result callback is null, so return values are dropped.
        webView.post(() -> {
            StringBuilder encodedArgs = new StringBuilder();
            for (int i = 0; i < args.length; i++) {
                if (i > 0) encodedArgs.append(",");
                // Each argument is inserted as its toString text, so a string must go through
                // quote first to arrive as a string: show with quote of a and 3 gives show('a',3).
                encodedArgs.append(args[i]);
            }
            String call = String.format("%s(%s)", functionName, encodedArgs);
            webView.evaluateJavascript(call, null);
        });
    }

    protected String quote(String str) {
        // String.valueOf turns null into the text null, so a null input becomes the string 'null',
        // not a JavaScript null.
        String value = String.valueOf(str);
        StringBuilder sb = new StringBuilder(value.length() + 2);
        sb.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('\'');
        return sb.toString();
    }


}
