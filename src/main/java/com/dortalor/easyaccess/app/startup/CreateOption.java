package com.dortalor.easyaccess.app.startup;

/**
 * What the app was started to create; the label goes to the web app as startup_action.
 */
public enum CreateOption {

    /**
     * The labels are sent to the web app, so they must not change without the page changing too.
     */
    CreateTicket("ticket"),
    CreateReport("report");

    private final String label;

    CreateOption(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
