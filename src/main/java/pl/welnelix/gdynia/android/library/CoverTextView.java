/*
 * TextView that loads its typeface from an asset font named by a styleable attribute and resolves
 * three colour resources once, at construction. After that, callers switch the text between the
 * default, highlight and dark colours with the three setters, and the view starts in the default
 * colour.
 */
package pl.welnelix.gdynia.android.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import pl.welnelix.gdynia.android.R;

/**
 *
 * A subclass on TextView with a different color scheme. This view will use custom fonts and more
 * colors if possible. Use the attributes from the {@code CoverTextView} styleable.
 *
 */
public class CoverTextView extends TextView {

    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    private void processAttributes(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        TypedArray attrsArray = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);

        String fontName = attrsArray.getString(R.styleable.CoverTextView_fontName);
        // Without a fontName attribute the font is loaded from fonts/Roboto-Regular.ttf in the
        // assets.
        if (fontName == null) {
            fontName = "Roboto-Regular";
        }

        Typeface typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");

        if (typeFace != null) {
            setTypeface(typeFace);
        }

        // Each attribute is read as a resource id with a fallback resource, then resolved to a
        // colour value and cached, so the setters only apply stored values.
        _defaultColor = res.getColor(attrsArray.getResourceId(R.styleable.CoverTextView_defaultColor, R.color.cover_grey_dark));
        _highlightColor = res.getColor(attrsArray.getResourceId(R.styleable.CoverTextView_highlightColor, android.R.color.holo_blue_bright));
        _darkColor = res.getColor(attrsArray.getResourceId(R.styleable.CoverTextView_darkColor, R.color.cover_grey_darkest));

        setDefaultColor();
        // Recycled only after every attribute has been read, since a TypedArray must not be used
        // once recycled.
        attrsArray.recycle();
    }

    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }

    public void setDarkColor() {
        setTextColor(_darkColor);
    }

}
