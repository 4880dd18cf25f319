/*
 * Progress bar that applies the app's own styleable attributes on top of the platform widget,
 * after the platform constructor has read its own. The one- and two-argument constructors both
 * lead to the three-argument one, with the theme's progressBarStyle as the default style.
 * processAttributes then overrides only the values actually present in the layout or in that
 * style.
 */
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import pl.welnelix.gdynia.android.R;

/**
 * The app's progress bar. It takes its default look from the theme attribute progressBarStyle and
 * reads the app's own ProgressBar attributes (app:max, app:progress, ...) besides the platform ones.
 * Attributes that the platform widget offers no setter for (indeterminateOnly,
 * indeterminateDuration, indeterminateBehavior, min/max sizes, mirrorForRtl) are taken only from
 * the style, through the platform attributes.
 */
public class ProgressBar extends android.widget.ProgressBar
{
    public ProgressBar(Context context)
    {
        this(context, null);
    }

    public ProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        // The platform constructor runs first and sets its defaults, which the app attributes read
        // below may then replace.
        super(context, attrs, defStyle);

        processAttributes(context, attrs, defStyle);
    }

    private void processAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // Resolves the app attributes from the layout first, then from the style named by the
        // defStyle theme attribute; the zero default style resource adds nothing beyond that.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);

        // Only attributes that are present change the platform's values; max comes before the
        // progress values, which are clamped to it.
        if (a.hasValue(R.styleable.ProgressBar_progressDrawable))
        {
            setProgressDrawable(a.getDrawable(R.styleable.ProgressBar_progressDrawable));
        }
        if (a.hasValue(R.styleable.ProgressBar_indeterminateDrawable))
        {
            setIndeterminateDrawable(a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable));
        }
        if (a.hasValue(R.styleable.ProgressBar_interpolator))
        {
            setInterpolator(context, a.getResourceId(R.styleable.ProgressBar_interpolator, 0));
        }
        if (a.hasValue(R.styleable.ProgressBar_max))
        {
            setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
        }
        if (a.hasValue(R.styleable.ProgressBar_progress))
        {
            setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
        }
        if (a.hasValue(R.styleable.ProgressBar_secondaryProgress))
        {
            setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
        }
        if (a.hasValue(R.styleable.ProgressBar_indeterminate))
        {
            setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));
        }

        // The TypedArray must be recycled once it has been read, and it is not touched afterwards.
        a.recycle();
    }
}
