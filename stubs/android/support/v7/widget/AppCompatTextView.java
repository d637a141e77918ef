// Stand-in: the old support library's AppCompatTextView, which the served Droppy 0.6.0 extends.
// The served support library cannot share one aapt run with AndroidX, so this maps the class onto
// the AndroidX widget, with the one constructor Droppy calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatTextView extends androidx.appcompat.widget.AppCompatTextView {

    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
