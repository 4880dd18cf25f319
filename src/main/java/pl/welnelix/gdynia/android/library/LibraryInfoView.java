/*
 * LinearLayout that, once inflated, looks up the optional sign-in and learn-more TextViews and
 * fills each one from an HTML string resource. Every URL span in the parsed text is replaced by a
 * clickable span that hands the link's URL to the registered OnLinkClickListener instead of
 * opening it. The listener is read at click time, so it can be set before or after inflation. With
 * no listener, clicks do nothing.
 */
package pl.welnelix.gdynia.android.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.welnelix.gdynia.android.R;

/**
 *
 * Displays the Library hyperlink texts (sign-in, learn more). TextViews in this class display HTML text instead of plain strings.
 *
 */
public class LibraryInfoView extends LinearLayout {
    private TextView _learnMoreTextView;
    private TextView _signInTextView;

    /**
     * Callback used for handling hyperlink click actions. {@link LibraryInfoView} will not handle URL clicks on its own.
     *
     */
    public interface OnLinkClickListener {
        void onClick(String url);
    }

    /**
     * Read on every click, so it can be replaced at any time; when null, link taps are ignored.
     */
    private OnLinkClickListener _onLinkClickListener;

    public LibraryInfoView(Context context) {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        this._onLinkClickListener = onLinkClickListener;
    }

    @Override
    protected void onFinishInflate() {
        _signInTextView = (TextView) findViewById(R.id.library_signin_textview);

        // Each text view is optional; if the layout lacks its id, that link text is simply not set
        // up.
        if (_signInTextView != null) {
            // make the text view clickable
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String signInLinkText = getResources().getString(R.string.entitlement_signin);
            setTextViewHTML(_signInTextView, signInLinkText);
        }

        _learnMoreTextView = (TextView) findViewById(R.id.library_learnmore_textview);
        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String signInLinkText = getResources().getString(R.string.entitlement_learnmore);
            setTextViewHTML(_learnMoreTextView, signInLinkText);
        }
    }

    /**
     * Sets the text of a TextView from an HTML string.
     *
     * @param textView
     *            The TextView to update
     * @param html
     *            The HTML string
     */
    protected void setTextViewHTML(TextView textView, String html) {
        // Html.fromHtml turns anchor tags into URLSpans; copying into a SpannableStringBuilder
        // lets those spans be replaced.
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Example: "Please <a href=\"x\">sign in</a>" yields one URLSpan covering "sign in", which
        // is then swapped for a clickable span.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (final URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        textView.setText(strBuilder);
    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        // The original start, end and flags are reused so the new span covers exactly the anchor
        // text.
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (_onLinkClickListener != null) {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Drops the underline but keeps the rest of the link styling set by the
                // superclass.
                ds.setUnderlineText(false); // set to false to remove underline
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // The URLSpan is removed so that only the new span reacts to the tap and the URL is never
        // opened directly.
        strBuilder.removeSpan(span);
    }
}
