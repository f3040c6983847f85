/*
 * Stand-in for MaterialShowcaseView's ShowcaseConfig (uk.co.deanwild:materialshowcaseview): the
 * settings shared by the tips of a MaterialShowcaseSequence; only the delay before each tip.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    public long delay = 0;

    public void setDelay(long delayMillis) {
        this.delay = delayMillis;
    }
}
