// Stand-in: the old support library's AppCompatImageView, which the served Droppy 0.6.0 extends.
// The served support library cannot share one aapt run with AndroidX, so this maps the class onto
// the AndroidX widget, with the one constructor Droppy calls.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatImageView extends androidx.appcompat.widget.AppCompatImageView {

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
