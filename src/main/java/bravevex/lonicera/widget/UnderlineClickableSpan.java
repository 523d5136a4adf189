/*
 * Base class for clickable text spans that draw underlined; subclasses supply onClick. Because
 * super is not called, ClickableSpan's link color is not applied.
 */
package bravevex.lonicera.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class UnderlineClickableSpan extends ClickableSpan {

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setUnderlineText(true);
	}

}
