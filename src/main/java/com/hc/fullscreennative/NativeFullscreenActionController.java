/*
 * Drives the timed controls of a fullscreen native ad layout. The constructor picks one of two
 * modes at random from a percentage, hides both buttons and the end card, and wires click
 * listeners. start() then runs a one-second countdown whose finish reveals either the close button
 * or the open-store button. An open-store click replays a click on the main CTA view, copies the
 * headline, icon and CTA text onto the end card, and shows it. Every listener and timer callback
 * checks isDestroyed, so destroy() silences them and cancels the timer.
 */
package com.hc.fullscreennative;

import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

/**
 * Holds the views by reference and never creates any. Any view argument may be null and each use
 * checks it, so a layout missing a piece just loses that behaviour.
 */
public class NativeFullscreenActionController {
    /**
     * Implemented by the host. onRequestDismiss comes from either close control, and
     * onRequestCtaClick comes right after the main CTA view has been clicked programmatically.
     */
    public interface NativeFullscreenActionCallback {
        void onRequestDismiss();      // Dismiss without opening store
        void onRequestCtaClick();     // Trigger main CTA
    }

    private static final String TAG = "NativeFullscreenAction";

    private final View rootLayout;

    private final TextView countdownView;

    private final View closeButton;
    private final View openStoreButton;

    private final View endCard;
    private final View endCardClose;
    private final View endCardCta;
    private final ImageView endCardAppIcon;
    private final TextView endCardHeadline;

    private final View mainCtaView;
    private final View mainIconView;
    private final View mainHeadlineView;

    private final NativeFullscreenActionCallback callback;
    private final int delaySeconds;
    /**
     * Fixed once in the constructor; it decides which button onCountdownFinished reveals.
     */
    private final FullscreenActionMode currentMode;
    /**
     * Set by start() and cleared by destroy(); it is null before start.
     */
    private CountDownTimer countDownTimer;

    private final Random random = new Random();
    /**
     * Checked first by every listener and timer callback, so once destroy() sets it no further
     * click or tick acts. It is never reset.
     */
    private boolean isDestroyed = false;

    public enum FullscreenActionMode {
        CLOSE_AFTER_COUNTDOWN,      // Show Classic Close button after countdown
        OPEN_STORE_AFTER_COUNTDOWN  // Show "Open Store" button + End Card
    }

    public NativeFullscreenActionController(
            View rootLayout,
            TextView countdownView,
            View closeButton,
            View openStoreButton,
            View endCard,
            View endCardClose,
            View endCardCta,
            ImageView endCardAppIcon,
            TextView endCardHeadline,
            View mainCtaView,
            View mainIconView,
            View mainHeadlineView,
            int openStorePercentage,
            int delaySeconds,
            NativeFullscreenActionCallback callback
    ) {
        this.rootLayout = rootLayout;
        this.countdownView = countdownView;

        this.closeButton = closeButton;
        this.openStoreButton = openStoreButton;

        this.endCard = endCard;
        this.endCardClose = endCardClose;
        this.endCardCta = endCardCta;
        this.endCardAppIcon = endCardAppIcon;
        this.endCardHeadline = endCardHeadline;

        this.mainCtaView = mainCtaView;
        this.mainIconView = mainIconView;
        this.mainHeadlineView = mainHeadlineView;

        this.callback = callback;
        this.delaySeconds = delaySeconds;

        // Clamps the config so out-of-range values act like 0 or 100. nextInt(100) yields 0..99,
        // so with 30 the values 0..29 pick open-store, a 30 in 100 chance. With 0 it is never
        // picked, and with 100 it always is, given an open-store button. Without that button the
        // mode is always close.
        int clampedPercentage = Math.max(0, Math.min(100, openStorePercentage));
        if (openStoreButton != null && random.nextInt(100) < clampedPercentage) {
            this.currentMode = FullscreenActionMode.OPEN_STORE_AFTER_COUNTDOWN;
        } else {
            this.currentMode = FullscreenActionMode.CLOSE_AFTER_COUNTDOWN;
        }
        LogServices.d(TAG, "Mode chosen: " + currentMode + " (Config %: " + clampedPercentage + ")");

        // Both buttons and the end card start hidden whatever the mode; only the countdown finish
        // reveals one.
        initViews();
    }

    private void initViews() {
        // Countdown text
        if (countdownView != null) {
            countdownView.setVisibility(View.VISIBLE);
        }

        // Close button
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
            closeButton.setOnClickListener(v -> {
                if (isDestroyed) return;
                LogServices.d(TAG, "Classic Close clicked");
                if (callback != null) {
                    callback.onRequestDismiss();
                }
            });
        }

        // Open Store button
        if (openStoreButton != null) {
            openStoreButton.setVisibility(View.GONE);
            openStoreButton.setOnClickListener(v -> {
                if (isDestroyed) return;
                LogServices.d(TAG, "Open Store clicked");
                handleOpenStoreClick();
            });
        }

        // End Card
        if (endCard != null) {
            endCard.setVisibility(View.GONE);
        }

        // End Card Close
        if (endCardClose != null) {
            endCardClose.setOnClickListener(v -> {
                if (isDestroyed) return;
                LogServices.d(TAG, "End Card Close clicked");
                if (callback != null) {
                    callback.onRequestDismiss();
                }
            });
        }

        // End Card CTA
        if (endCardCta != null) {
            endCardCta.setOnClickListener(v -> {
                if (isDestroyed) return;
                LogServices.d(TAG, "End Card CTA clicked");
                performCtaClickSafely();
            });
        }
    }

    /**
     * Must be called after construction to begin the countdown, and does nothing after destroy().
     * The label is seeded with the full delay, e.g. 5s, so it shows a value before the first tick.
     */
    public void start() {
        if (isDestroyed) return;

        LogServices.d(TAG, "Starting countdown: " + delaySeconds + "s");

        if (countdownView != null) {
            countdownView.setText(delaySeconds + "s");
        }

        // Total time in milliseconds, with one tick per second. The 1000L keeps the multiplication
        // in long arithmetic so a large delay does not overflow int.
        countDownTimer = new CountDownTimer(delaySeconds * 1000L, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (isDestroyed) return;

                // Rounds up so the label counts down to 1s instead of showing 0s before onFinish;
                // e.g. 4998 ms left shows 5s, 3000 ms shows 3s, 998 ms shows 1s.
                int remainingSeconds = (int) ((millisUntilFinished + 999) / 1000);

                if (countdownView != null) {
                    countdownView.setText(remainingSeconds + "s");
                }
            }

            @Override
            public void onFinish() {
                if (isDestroyed) return;

                LogServices.d(TAG, "Countdown finished");
                onCountdownFinished();
            }
        }.start();
    }

    /**
     * The first branch needs both the open-store mode and a button. Otherwise the close button is
     * shown and enabled, and only if it is absent does the open-store button appear as a fallback.
     * Example: close mode with no close button still shows open-store.
     */
    private void onCountdownFinished() {
        if (countdownView != null) {
            countdownView.setVisibility(View.GONE);
        }

        if (currentMode == FullscreenActionMode.OPEN_STORE_AFTER_COUNTDOWN
                && openStoreButton != null) {

            openStoreButton.setVisibility(View.VISIBLE);
        } else if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setEnabled(true);
        } else if (openStoreButton != null) {
            // If no close button is defined, still show open store as a fallback
            openStoreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clicks the CTA before showing the end card, so the CTA fires whether or not an end card
     * exists.
     */
    private void handleOpenStoreClick() {
        // 1. Trigger the main CTA click
        performCtaClickSafely();
        // 2. Show End Card, or fall back to the close button
        showEndCard();
    }

    /**
     * Without an end card, the open-store button is swapped for the close button, leaving a way to
     * dismiss. With one, its content is bound before it becomes visible, and the open-store button
     * is hidden so it is no longer clickable.
     */
    private void showEndCard() {
        if (endCard == null) {
            LogServices.w(TAG, "End Card view is missing, showing classic close button as fallback");
            if (openStoreButton != null) {
                openStoreButton.setVisibility(View.GONE);
            }
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
            }
            return;
        }

        bindEndCardData();
        endCard.setVisibility(View.VISIBLE);

        // Hide the open store button after showing the end card
        if (openStoreButton != null) {
            openStoreButton.setVisibility(View.GONE);
        }

        LogServices.d(TAG, "End Card shown");
    }

    /**
     * Copies content from the main ad views at the moment of the click. Each part is copied only
     * if both views exist and the main view has the expected type. The CTA label falls back to
     * "Get" when the main CTA is not a TextView or its text is null or empty.
     */
    private void bindEndCardData() {
        // Bind headline
        if (endCardHeadline != null && mainHeadlineView instanceof TextView) {
            endCardHeadline.setText(((TextView) mainHeadlineView).getText());
        }

        // Bind icon
        if (endCardAppIcon != null && mainIconView instanceof ImageView) {
            endCardAppIcon.setImageDrawable(((ImageView) mainIconView).getDrawable());
        }

        // Bind CTA text
        if (endCardCta instanceof TextView) {
            CharSequence ctaText = null;
            if (mainCtaView instanceof TextView) {
                ctaText = ((TextView) mainCtaView).getText();
            }
            ((TextView) endCardCta).setText(
                    !TextUtils.isEmpty(ctaText) ? ctaText : "Get"
            );
        }
    }

    /**
     * Replays a click on the main CTA view, which fires whatever listener that view has, then
     * notifies the callback. When the view is missing it returns false and notifies nobody.
     */
    private boolean performCtaClickSafely() {
        if (mainCtaView != null) {
            LogServices.d(TAG, "Performing CTA click on main view");
            mainCtaView.performClick();
            // Notify callback that CTA has been requested
            if (callback != null) {
                callback.onRequestCtaClick();
            }
            return true;
        } else {
            LogServices.w(TAG, "Main CTA view is not available");
            return false;
        }
    }

    /**
     * Can be called repeatedly. The timer is cancelled once and nulled, so later calls skip it.
     * Click listeners stay attached but return early.
     */
    public void destroy() {
        isDestroyed = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
