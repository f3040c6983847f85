/*
 * Stand-in for MaterialShowcaseView (uk.co.deanwild:materialshowcaseview), which no registry here
 * serves. It shows a tip over the screen: a dimmed overlay added to the activity's window, with the
 * tip text near the target view and a dismiss text. A single-use tip is remembered in
 * SharedPreferences once dismissed and is not shown again.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a tip as a plain dimmed overlay with its text, unlike the library, which cuts a shaped
 * hole (a circle by default) around the target so the target itself stands out; nothing here
 * highlights the target.
 */
public class MaterialShowcaseView extends FrameLayout {
    public static final String PREFS_NAME = "showcase_tips";

    public final Activity activity;
    public View target;
    public CharSequence contentText;
    public CharSequence dismissText;
    public long delay;
    public String singleUseId;
    public boolean dismissOnTouch;
    public Runnable onDismissed;

    public MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasFired(Context context, String id) {
        return id != null && prefs(context).getBoolean(id, false);
    }

    /** Shows the tip after its delay, unless it is single-use and was already dismissed. */
    public void show() {
        if (hasFired(activity, singleUseId)) {
            if (onDismissed != null) onDismissed.run();
            return;
        }
        postDelayedOnActivity(this::attach, delay);
    }

    public void postDelayedOnActivity(Runnable runnable, long delayMillis) {
        activity.getWindow().getDecorView().postDelayed(runnable, delayMillis);
    }

    public void attach() {
        if (activity.isFinishing() || getParent() != null) {
            return;
        }
        setBackgroundColor(Color.argb(200, 0, 0, 0));
        setClickable(true);

        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);

        TextView content = new TextView(activity);
        content.setTextColor(Color.WHITE);
        content.setTextSize(18);
        content.setText(contentText);
        box.addView(content);

        TextView dismiss = new TextView(activity);
        dismiss.setTextColor(Color.WHITE);
        dismiss.setTextSize(16);
        dismiss.setPadding(0, pad, 0, 0);
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(v -> dismiss());
        box.addView(dismiss);

        // The text goes below the target when the target is in the upper half, above it otherwise.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        if (target != null && screenHeight > 0) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            if (location[1] + target.getHeight() / 2 < screenHeight / 2) {
                params.gravity = Gravity.TOP;
                params.topMargin = location[1] + target.getHeight();
            } else {
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = screenHeight - location[1];
            }
        } else {
            params.gravity = Gravity.CENTER_VERTICAL;
        }
        addView(box, params);

        if (dismissOnTouch) {
            setOnClickListener(v -> dismiss());
        }
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the overlay at once, while the library by default fades the tip out, just as it
     * fades it in where attach here adds it with no animation.
     */
    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (singleUseId != null) {
            prefs(activity).edit().putBoolean(singleUseId, true).apply();
        }
        if (onDismissed != null) onDismissed.run();
    }

    public static class Builder {
        public final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText = text;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissText = text;
            return this;
        }

        public Builder setDelay(long delayMillis) {
            view.delay = delayMillis;
            return this;
        }

        public Builder singleUse(String id) {
            view.singleUseId = id;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialShowcaseView show() {
            view.show();
            return view;
        }
    }
}
