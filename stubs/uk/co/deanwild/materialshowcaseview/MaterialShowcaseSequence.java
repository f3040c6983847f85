/*
 * Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (uk.co.deanwild:materialshowcaseview):
 * tips shown one after another, each when the previous one is dismissed. The sequence id remembers
 * in SharedPreferences how many tips were dismissed, so a finished sequence is not shown again and
 * an unfinished one goes on from the first tip not yet dismissed.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    public final Activity activity;
    public final String sequenceId;
    public ShowcaseConfig config = new ShowcaseConfig();
    public final List<MaterialShowcaseView> items = new ArrayList<>();

    public MaterialShowcaseSequence(Activity activity, String sequenceId) {
        this.activity = activity;
        this.sequenceId = sequenceId;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(View target, String content, String dismissText) {
        MaterialShowcaseView view = new MaterialShowcaseView.Builder(activity)
                .setTarget(target)
                .setContentText(content)
                .setDismissText(dismissText)
                .view;
        items.add(view);
        return this;
    }

    public void start() {
        showFrom(MaterialShowcaseView.prefs(activity).getInt(sequenceId, 0));
    }

    public void showFrom(int position) {
        if (position >= items.size()) {
            return;
        }
        MaterialShowcaseView view = items.get(position);
        view.delay = config.delay;
        view.onDismissed = () -> {
            MaterialShowcaseView.prefs(activity).edit().putInt(sequenceId, position + 1).apply();
            showFrom(position + 1);
        };
        view.show();
    }
}
