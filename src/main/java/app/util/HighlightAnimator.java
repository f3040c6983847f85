package app.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Entry animation for a RecyclerView row as it is bound: it slides in from the scroll direction
 * while fading up to full opacity.
 */
public class HighlightAnimator {

    private static final long DURATION_MS = 300;

    /**
     * @param goesDown true when the list is scrolling down, so the row comes up from below
     */
    public static void animate(RecyclerView.ViewHolder holder, boolean goesDown) {
        View view = holder.itemView;
        float offset = view.getResources().getDisplayMetrics().density * 24;
        ObjectAnimator slide = ObjectAnimator.ofFloat(view, "translationY", goesDown ? offset : -offset, 0f);
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", 0.3f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(slide, fade);
        animatorSet.setDuration(DURATION_MS);
        animatorSet.start();
    }
}
