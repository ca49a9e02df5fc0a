/*
 * Callback pair that ShowcaseView calls from show and dismiss.
 */
package ua.in.citybus.tutorial;

/**
 * Told when a showcase step appears and when it is dismissed.
 */
public interface ShowcaseListener {

    void onDisplayed(ShowcaseView showcaseView);

    void onDismissed(ShowcaseView showcaseView);
}
