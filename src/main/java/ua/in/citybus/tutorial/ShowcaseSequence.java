/*
 * Each step is removed from the queue as it is tried, so a sequence runs through its steps once,
 * and calling start after stop resumes with the steps that are left.
 */
package ua.in.citybus.tutorial;

import androidx.fragment.app.FragmentActivity;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows its steps one after another: each dismissal shows the next step. Steps already used up
 * (singleUse status -1) are passed over.
 */
public class ShowcaseSequence implements ShowcaseListener {

    private final FragmentActivity activity;
    private final Queue<ShowcaseView> steps = new LinkedList<>();
    private boolean stopped = false;

    public ShowcaseSequence(FragmentActivity activity) {
        this.activity = activity;
    }

    public ShowcaseSequence add(ShowcaseView step) {
        step.setSequenceListener(this);
        steps.add(step);
        return this;
    }

    public void start() {
        stopped = false;
        showNext();
    }

    /**
     * No further step appears; the step on screen stays until it is hidden or dismissed.
     */
    public void stop() {
        stopped = true;
    }

    private void showNext() {
        // A step whose show returns false is dropped and the next one is tried at once. After a
        // shown step the loop returns and waits for its dismissal; hide does not report back, so
        // hiding a step halts the sequence.
        while (!stopped && !steps.isEmpty() && !activity.isFinishing()) {
            if (steps.poll().show(activity)) {
                return;
            }
        }
    }

    @Override
    public void onDisplayed(ShowcaseView showcaseView) {
    }

    @Override
    public void onDismissed(ShowcaseView showcaseView) {
        showNext();
    }
}
