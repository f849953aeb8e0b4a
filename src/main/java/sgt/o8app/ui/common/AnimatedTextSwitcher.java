/*
 * A text switcher that builds its own single-line child TextViews and slides text in and out using
 * enter and exit animations loaded at construction. The constructor reads a text scale and a color
 * from the styled attributes. init then registers this object as the view factory, so makeView
 * builds each child with those values and the same attribute set. The loaded animations take
 * effect only after applyAnimations is called. setAnimationDuration changes both animations, and
 * setNextViewTextColor updates the stored color as well as the hidden next view.
 */
package sgt.o8app.ui.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.sgt.apk.R;

/**
 * View via animation로 변경되는 TextSwitcher 클래스.
 *
 */
public class AnimatedTextSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private float textScale = 1.0f;
    private int textColor = android.R.color.black;
    private Animation inAnimation = null;
    private Animation outAnimation = null;

    private TextView currentTextView = null;

    private final Context context;
    private final AttributeSet attrs;

    public AnimatedTextSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attrs = attrs;
        // The indices 9 and 4 read below are positions within this styleable array, and the array
        // is recycled right after both reads.
        TypedArray a = context.obtainStyledAttributes(attrs, com.more.laozi.R.styleable.auto3d);

        textScale = a.getFloat(9, 1.0f);
        textColor = a.getColor(4, Color.BLACK);

        a.recycle();

        init();
    }

    private void init() {
        setFactory(this);
        inAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_enter);
        outAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_exit);
    }

    /**
     * 등록해둔 animation를 적용함.
     */
    public void applyAnimations() {
        // The comparison is by reference, so repeated calls do not reassign the same animation
        // objects.
        if (getInAnimation() != inAnimation) setInAnimation(inAnimation);
        if (getOutAnimation() != outAnimation) setOutAnimation(outAnimation);
    }

    /**
     * ViewFactory 구현
     *
     * @see ViewSwitcher.ViewFactory
     */
    @Override
    public View makeView() {
        // Passing the XML attribute set on gives each child the layout's text attributes.
        // currentTextView holds whichever child was built last, which getPaint reads, so getPaint
        // needs makeView to have run at least once.
        currentTextView = new TextView(context, attrs);
        currentTextView.setTextScaleX(textScale);
        currentTextView.setTextColor(textColor);
        currentTextView.setMaxLines(1);
        return currentTextView;
    }

    /**
     * 애니메이션 시간을 설정함.
     */
    public void setAnimationDuration(long duration) {
        // This changes the stored animation objects, so the switcher sees the new duration once
        // applyAnimations has installed them.
        inAnimation.setDuration(duration);
        outAnimation.setDuration(duration);
    }

    /**
     * {@link #getNextView()}로 얻어진 view에 텍스트 색을 적용함.
     */
    public void setNextViewTextColor(int color) {
        TextView tv = (TextView) getNextView();
        // The stored color is updated too, so children built later use it, while the child
        // currently shown keeps its old color.
        textColor = color;
        tv.setTextColor(textColor);
    }

    public Paint getPaint() {
        return currentTextView.getPaint();
    }
}
