/*
 * A text view that shows Material icon glyphs. Its constructor loads the MaterialIcons-Regular.ttf
 * asset as the typeface, makes the view partly transparent at alpha 0.75 and centres the glyph
 * horizontally.
 */
package in.lanbemex.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

public class MaterialIcon extends AppCompatTextView {

  public final Context context;
  public final float iconAlpha = 0.75F;

  public MaterialIcon(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setupIconStyle();
  }

  public final void setupIconStyle() {
    Typeface iconFont = Typeface.createFromAsset(context.getAssets(), "MaterialIcons-Regular.ttf");
    setTypeface(iconFont);
    setAlpha(iconAlpha);
    setGravity(Gravity.CENTER_HORIZONTAL);
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
  }
}
