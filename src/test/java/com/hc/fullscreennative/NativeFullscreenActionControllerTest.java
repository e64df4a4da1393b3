/*
 * Drives NativeFullscreenActionController under Robolectric with plain views and a counting
 * callback. The tests check which button each mode shows, how the countdown label steps down, what
 * the store and end-card buttons trigger, and that destroy silences everything. setUp builds fresh
 * views, and create hands the controller the field values as they are at call time. A test can
 * therefore set a field to null before create to see how the controller copes without that view.
 * Time moves only when advanceSeconds idles the main looper, so each assertion sees the state
 * after an exact number of seconds.
 */
package com.hc.fullscreennative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NativeFullscreenActionControllerTest {
    /**
     * These are the views handed to the controller. setUp replaces all of them, and a test may
     * null one before create to leave it out.
     */
    private TextView countdown;
    private View closeButton;
    private View storeButton;
    private View endCard;
    private View endCardClose;
    private TextView endCardCta;
    private ImageView endCardIcon;
    private TextView endCardHeadline;
    private TextView mainCta;
    private ImageView mainIcon;
    private TextView mainHeadline;

    /**
     * JUnit builds a new instance for each test, so these counters start at zero; setUp never
     * resets them.
     */
    private int dismissCount;
    private int ctaCount;
    private int mainCtaClicks;

    /**
     * Counts each kind of request, so a test can tell a dismiss request from a CTA request.
     */
    private final NativeFullscreenActionController.NativeFullscreenActionCallback callback =
            new NativeFullscreenActionController.NativeFullscreenActionCallback() {
                @Override
                public void onRequestDismiss() {
                    dismissCount++;
                }

                @Override
                public void onRequestCtaClick() {
                    ctaCount++;
                }
            };

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        countdown = new TextView(context);
        closeButton = new View(context);
        storeButton = new View(context);
        endCard = new View(context);
        endCardClose = new View(context);
        endCardCta = new TextView(context);
        endCardIcon = new ImageView(context);
        endCardHeadline = new TextView(context);
        mainCta = new TextView(context);
        mainCta.setText("Install");
        // Counts clicks on the main CTA, which shows when the controller clicks it for the user.
        mainCta.setOnClickListener(v -> mainCtaClicks++);
        mainIcon = new ImageView(context);
        mainIcon.setImageDrawable(new ColorDrawable(0xFF00AA00));
        mainHeadline = new TextView(context);
        mainHeadline.setText("Great Game");
    }

    /**
     * The root is a fresh empty View, and every other view argument is read from the fields when
     * this runs.
     */
    private NativeFullscreenActionController create(int openStorePercentage, int delaySeconds) {
        return new NativeFullscreenActionController(new View(RuntimeEnvironment.getApplication()),
                countdown, closeButton, storeButton, endCard, endCardClose, endCardCta, endCardIcon,
                endCardHeadline, mainCta, mainIcon, mainHeadline, openStorePercentage, delaySeconds,
                callback);
    }

    private static void advanceSeconds(int seconds) {
        // Runs the main-looper tasks that fall due within the given time; a duration of zero runs
        // only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts a controller with no delay, so its mode's button shows at once. */
    private NativeFullscreenActionController started(int openStorePercentage) {
        NativeFullscreenActionController controller = create(openStorePercentage, 0);
        controller.start();
        // Lets the zero-delay countdown task run, so the mode's button is showing before the
        // caller asserts.
        advanceSeconds(0);
        return controller;
    }

    @Test
    public void modeFollowsPercentageAndNeedsStoreButton() {
        // Only 0 and 100 are checked: 100 must give store mode and 0 must give close mode. setUp
        // rebuilds the views on each pass.
        for (int percentage : new int[] {0, 100}) {
            setUp();
            started(percentage);
            boolean storeMode = percentage == 100;
            assertEquals(storeMode ? View.VISIBLE : View.GONE, storeButton.getVisibility());
            assertEquals(storeMode ? View.GONE : View.VISIBLE, closeButton.getVisibility());
        }

        setUp();
        // In store mode with no store button, the controller must fall back to the close button.
        storeButton = null;
        started(100);
        assertEquals(View.VISIBLE, closeButton.getVisibility());
    }

    @Test
    public void countdownLabelCountsDownWholeSecondsThenShowsTheModesButton() {
        NativeFullscreenActionController controller = create(100, 3);
        controller.start();
        // The label already shows the full delay before the looper has run anything.
        assertEquals("3s", countdown.getText().toString());

        advanceSeconds(0);
        // Idling for zero seconds does not tick the label; the first step needs a whole second.
        assertEquals("3s", countdown.getText().toString());
        advanceSeconds(1);
        assertEquals("2s", countdown.getText().toString());
        advanceSeconds(1);
        assertEquals("1s", countdown.getText().toString());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        assertEquals(View.GONE, storeButton.getVisibility());
        assertEquals(View.GONE, closeButton.getVisibility());

        advanceSeconds(1);
        // After the third second the label hides, and store mode shows only the store button.
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals(View.VISIBLE, storeButton.getVisibility());
        assertEquals(View.GONE, closeButton.getVisibility());
    }

    @Test
    public void closeModeWithoutCloseButtonFallsBackToStoreButton() {
        closeButton = null;
        started(0);
        assertEquals(View.VISIBLE, storeButton.getVisibility());
    }

    @Test
    public void closeButtonRequestsDismiss() {
        started(0);
        closeButton.performClick();
        assertEquals(1, dismissCount);
        assertEquals(0, ctaCount);
    }

    @Test
    public void storeButtonClicksMainCtaAndShowsBoundEndCard() {
        started(100);
        storeButton.performClick();

        assertEquals(1, mainCtaClicks);
        assertEquals(1, ctaCount);
        assertEquals(View.VISIBLE, endCard.getVisibility());
        assertEquals(View.GONE, storeButton.getVisibility());
        assertEquals("Great Game", endCardHeadline.getText().toString());
        // assertSame requires the main icon's own drawable object, not merely an equal one.
        assertSame(mainIcon.getDrawable(), endCardIcon.getDrawable());
        assertEquals("Install", endCardCta.getText().toString());
    }

    @Test
    public void endCardCtaFallsBackToGetWhenMainCtaHasNoText() {
        mainCta.setText("");
        started(100);
        storeButton.performClick();
        assertEquals("Get", endCardCta.getText().toString());
    }

    @Test
    public void storeButtonWithoutEndCardShowsCloseButton() {
        endCard = null;
        started(100);
        storeButton.performClick();
        assertEquals(View.GONE, storeButton.getVisibility());
        assertEquals(View.VISIBLE, closeButton.getVisibility());
    }

    @Test
    public void storeButtonWithoutMainCtaStillShowsEndCardButSkipsCallback() {
        mainCta = null;
        started(100);
        storeButton.performClick();
        assertEquals(0, ctaCount);
        assertEquals(View.VISIBLE, endCard.getVisibility());
    }

    @Test
    public void endCardCloseDismissesAndEndCardCtaClicksMainCta() {
        started(100);
        storeButton.performClick();

        endCardClose.performClick();
        assertEquals(1, dismissCount);

        // The end-card CTA clicks the main CTA again, which brings both counts to two together
        // with the earlier store-button click.
        endCardCta.performClick();
        assertEquals(2, mainCtaClicks);
        assertEquals(2, ctaCount);
    }

    @Test
    public void destroyStopsCountdownClicksAndLaterStart() {
        NativeFullscreenActionController controller = create(0, 2);
        controller.start();
        // With a 2-second delay, the label reads 1s after one second, and destroy stops the tick
        // that would remain.
        advanceSeconds(1);
        controller.destroy();
        advanceSeconds(3);
        assertEquals(View.GONE, closeButton.getVisibility());
        assertEquals("1s", countdown.getText().toString());

        // After destroy, every button click is ignored, including those on the end card.
        closeButton.performClick();
        endCardClose.performClick();
        endCardCta.performClick();
        storeButton.performClick();
        assertEquals(0, dismissCount);
        assertEquals(0, ctaCount);
        assertEquals(0, mainCtaClicks);

        // Calling start again after destroy neither restarts the countdown nor shows the close
        // button.
        controller.start();
        advanceSeconds(3);
        assertEquals("1s", countdown.getText().toString());
        assertEquals(View.GONE, closeButton.getVisibility());
    }
}
