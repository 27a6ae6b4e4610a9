package com.talvotra.imaginarycalculator;

import android.text.InputFilter;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.widget.TextView;

/**
 * Breaks text at the view's inner width as it is entered. Only the inserted range is measured,
 * starting at start; text already on the line in dest is not counted.
 */
public class WrapTextViewFilter implements InputFilter {

    private final TextView view;

    public WrapTextViewFilter(TextView view) {
        this.view = view;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        TextPaint paint = view.getPaint();
        int viewWidth = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
        // Before layout, this width is 0 or less and no break can be placed, so the text is kept
        // as it is.
        if (viewWidth <= 0) {
            return null;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        //Insert a line break wherever the text would exceed the view width
        int lineStart = start;
        for (int index = start; index < end; index++) {
            float width = Layout.getDesiredWidth(source, lineStart, index + 1, paint);
            if (width > viewWidth) {
                builder.append(source.subSequence(lineStart, index));
                builder.append("\n");
                // The character that overflowed starts the new line, so it is measured again as
                // part of that line.
                lineStart = index;
            } else if (source.charAt(index) == '\n') {
                builder.append(source.subSequence(lineStart, index));
                // The newline is not appended here; it starts the next segment, which restarts the
                // width measurement.
                lineStart = index;
            }
        }

        if (lineStart < end) {
            builder.append(source.subSequence(lineStart, end));
        }

        return builder;
    }
}
