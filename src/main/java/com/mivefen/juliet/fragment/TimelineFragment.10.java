package com.mivefen.juliet.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import com.mivefen.juliet.JulietEmojiKeyboardDelegate;
import com.mivefen.juliet.SmoothInterpolator;
import com.mivefen.juliet.view.ContentFrameLayout;
import com.mivefen.juliet.view.ContentRelativeLayout;
import com.mivefen.juliet.view.StickerKeyboardView;
import com.mivefen.juliet.view.WalletView;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.Scroller;
import org.holoeverywhere.widget.TextView;

public class TimelineFragment extends BaseFragment implements JulietEmojiKeyboardDelegate, StickerKeyboardView.Delegate, AudioRecordFragment.AudioRecordFragmentDelegate, WalletView.Delegate, ActionSheetFragment.ActionSheetFragmentDelegate, TutorialSelfieFragment.TutorialSelfieFragmentDelegate, TutorialStickerFragment.TutorialStickerFragmentDelegate, TutorialShowcaseFragment.TutorialShowcaseFragmentDelegate {
    private ContentRelativeLayout entireView;
    private WalletView wallet;
    private int walletHeight;
    private ContentFrameLayout mainContent;
    private int walletMinOffset;

    private static class ViewHolder {
        View archive;
        View audio;
        ImageView audioImage;
        TextView audioInfo;
        ImageView audioPauseImage;
        ProgressBar audioProgressBar;
        ImageView avatarView;
        org.holoeverywhere.widget.FrameLayout category;
        ImageView categoryImage;
        View data;
        View errorView;
        TextView expiredTimestampView;
        String id;
        View location;
        TextView locationAddressView;
        TextView locationNameView;
        View media;
        ImageView mediaMore;
        TextView messageView;
        View more;
        View nudge;
        ImageView nudgeImageView;
        TextView nudgeMessageView;
        ImageView otherAvatarView;
        View pair;
        ImageView pairImageView;
        TextView pairMessageView;
        ImageView pairOtherImageView;
        TextView pairTimestampView;
        ImageView photoView;
        View play;
        TextView readReceiptView;
        TextView secretDescription;
        TextView sendErrorView;
        ImageView sendPreviewView;
        View sendProgress;
        ProgressBar sendProgressBar;
        View sticker;
        View stickerLoadingIcon;
        View stickerLoadingMessage;
        ImageView stickerView;
        View text;
        TextView timestampView;
    }

    class WalletScroller extends Scroller {
        private int fullDuration = 800;
        int RUNNABLE_INTERVAL = 1000 / 60;
        int lastY = 0;
        int minimum = 0;
        int maximum = Integer.MAX_VALUE;
        boolean scheduled = false;
        Handler handler;

        public WalletScroller(Context context) {
            super(context, new SmoothInterpolator());
            handler = new Handler();
        }

        // Fraction of the full duration needed to cover the given fraction of the wallet height
        private float computeTimeNeeded(float distanceLeft) {
            // The expression reduces to timeCovered = 1 - d^0.2, so the value returned is d^0.2.
            // Half the wallet height gives 0.5^0.2 ≈ 0.87, which is about 696 ms of the 800 ms
            // full duration. Short moves therefore take most of the full time.
            double timeCovered = -1.0f * Math.pow(-1.0f * (1.0f - distanceLeft - 1.0f), 0.2) + 1.0f;
            float timeLeft = (float) (1.0f - timeCovered);
            return timeLeft;
        }

        private void setOffset(int offset) {
            // Main content is shifted relative to the minimum, while the wallet gets the absolute
            // offset. With minimum 100 and offset 300, the content moves 200.
            mainContent.setOffsetY(offset - minimum);
            wallet.setOffset(offset);
        }

        public void setStart(int start) {
            lastY = start;
            setFinalY(start);
        }

        public void setMinimum(int minimumNew) {
            minimum = minimumNew;
        }

        public void setMaximum(int maximum) {
            int previousMaximum = this.maximum;
            this.maximum = maximum;
            // When the scroller rests at the old maximum, it moves to the new maximum at once
            // without animating.
            if (getFinalY() == previousMaximum) {
                setOffset(maximum);
                setFinalY(maximum);
            }
        }

        public void scrollY(int dy) {
            float distanceLeft = Math.abs((float)dy) / walletHeight;
            int duration = Math.round(computeTimeNeeded(distanceLeft) * fullDuration);
            // Starts from the final Y, so a move chains from where any running animation would
            // end.
            startScroll(getFinalX(), getFinalY(), getFinalX(), dy, duration);
        }

        public void scrollTo(int y, boolean immediate) {
            if (!immediate) {
                float distanceLeft = Math.abs((float) (y - getFinalY())) / walletHeight;
                int duration = Math.round(computeTimeNeeded(distanceLeft) * fullDuration);

                if (wallet != null) {
                    wallet.setDrawingCacheEnabled(true);
                }
                if (mainContent != null) {
                    mainContent.setDrawingCacheEnabled(true);
                }
                startScroll(getFinalX(), getFinalY(), getFinalX(), y - getFinalY(), duration);
            } else {
                // An immediate jump bypasses startScroll, so y is not clamped to minimum or
                // maximum.
                setFinalY(y);
                setOffset(y);
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Clamps the target into [minimum, maximum]. The minimum is checked last, so it wins
            // if minimum exceeds maximum.
            if ((startY + dy) > maximum) {
                dy = maximum - startY;
            }
            if ((startY + dy) < minimum) {
                dy = minimum - startY;
            }
            super.startScroll(startX, startY, dx, dy, duration);

            // The flag keeps only one frame loop running. A scroll started mid-animation just
            // retargets the Scroller, and the loop already running picks it up.
            if (!scheduled) {
                scheduled = true;
                handler.postDelayed(runnable, 1);
            }
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            startScroll(startX, startY, dx, dy, 250);
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Reposting before the offset is applied keeps frames coming at RUNNABLE_INTERVAL
                // (1000 / 60 = 16 ms by integer division) until the Scroller reports finished.
                computeScrollOffset();
                if (!isFinished()) {
                    handler.postDelayed(this, RUNNABLE_INTERVAL);
                }
                int y;
                if (isFinished()) {
                    // On the last frame this snaps to the exact final Y rather than the last
                    // interpolated value.
                    y = getFinalY();
                } else {
                    y = getCurrY();
                }
                setOffset(y);
                lastY = y;
                // This turns off the drawing cache that scrollTo enabled for the animation. It
                // also clears the flag so the next startScroll posts a new loop.
                if (isFinished()) {
                    scheduled = false;
                    if (wallet != null) {
                        wallet.setDrawingCacheEnabled(false);
                    }
                    if (mainContent != null) {
                        mainContent.setDrawingCacheEnabled(false);
                    }
                }
                entireView.invalidate();
            }
        };
    }

    class WalletGestureDetector extends GestureDetector {
        public GestureListener gestureListener;

        public WalletGestureDetector(GestureListener listener) {
            super(TimelineFragment.this.getSupportActivity(), listener);
            gestureListener = listener;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean result = false;
            int[] locationWindow = new int[2];
            wallet.getLocationInWindow(locationWindow);
            // Raw touch Y is converted to wallet-relative Y. It is routed to the wallet only
            // inside its currently visible height.
            int walletStartY = (int)event.getRawY() - locationWindow[1];
            int walletOffsetY = mainContent.getOffsetY();
            // Touches within the wallet's visible area go to the wallet, in wallet coordinates
            if (walletStartY < (walletMinOffset+walletOffsetY)) {
                // This mutates the event, so super.onTouchEvent below also receives the
                // wallet-relative Y.
                event.setLocation(event.getRawX(), walletStartY);
                result = wallet.dispatchTouchEvent1(event);
            }
            // GestureDetector has no up callback, so an up the wallet did not consume is forwarded
            // to the listener here.
            if (!result && event.getAction() == MotionEvent.ACTION_UP) {
                result = onUp(event);
            }
            return super.onTouchEvent(event) || result;
        }

        public boolean onUp(MotionEvent e) {
            return gestureListener.onUp(e);
        }
    }
}
