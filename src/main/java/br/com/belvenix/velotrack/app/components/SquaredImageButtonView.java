package br.com.belvenix.velotrack.app.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A tile: a button that shows its image (drawableTop) over its word, kept as tall as it is wide.
 */
public class SquaredImageButtonView extends Button {

    public SquaredImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
