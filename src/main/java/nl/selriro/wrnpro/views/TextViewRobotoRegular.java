/*
 * A TextView that starts with the normal-weight sans-serif typeface. The typeface is set after the
 * superclass constructor, both in the code constructor and in the one used when inflating a
 * layout.
 */
package nl.selriro.wrnpro.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewRobotoRegular extends TextView {

    public TextViewRobotoRegular(Context ctx) {
        super(ctx);
        setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public TextViewRobotoRegular(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }
}
