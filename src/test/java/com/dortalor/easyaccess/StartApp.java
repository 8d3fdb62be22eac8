/*
 * Starts MainActivity under Robolectric with a MachineStandIn and a BackendStandIn running, then
 * prints the loaded URL, the title, the tree of visible views and the message of any dialog that
 * is showing. Before the start it points the Wi-Fi gateway at the loopback address and, if asked
 * to, signs in. Both servers are started before the activity and stopped in finally, so a failing
 * start still frees their ports.
 */
package com.dortalor.easyaccess;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendStandIn;
import standin.MachineStandIn;

/**
 * Starts the app in Robolectric, its host here, with the machine and backend stand-ins, and prints
 * what the screen shows. Not a test: run it with mvn test -Dtest=StartApp (see README).
 */
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        MachineStandIn machine = new MachineStandIn();
        // The keystore path comes from the backend.keystore system property and is null when that
        // property is not set.
        BackendStandIn backend = new BackendStandIn(443, System.getProperty("backend.keystore"), "changeit");
        machine.start();
        backend.start();
        try {
            DhcpInfo dhcp = new DhcpInfo();
            // DhcpInfo holds addresses as little-endian ints, so the low byte is the first octet
            // of the dotted address.
            dhcp.gateway = 0x0100007F; // 127.0.0.1, where the machine stand-in listens
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            // From here on, a DhcpInfo read from the shadow WifiManager during start returns this
            // gateway.
            shadowOf(wifi).setDhcpInfo(dhcp);
            // Any value for -DsignedIn stores a token before start, so the signed-in screen is
            // printed instead of the sign-in page.
            if (System.getProperty("signedIn") != null) {
                signIn("access-token");
            }
            start();
            System.out.println("WebView opened: " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("Title: " + activity.getTitle());
            print(activity.getWindow().getDecorView(), "  ");
            // Only a dialog that is still showing is printed, because the latest dialog may
            // already have been dismissed.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
            }
        } finally {
            backend.stop();
            machine.stop();
        }
    }

    /**
     * Depth-first walk that prints each visible view's simple class name, indented two more spaces
     * per level; a view that is not VISIBLE is skipped together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id get no suffix, because getResourceEntryName needs a real resource
        // id.
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
