/*
 * Keeps hashtags as plain text in an EditText and draws chips over them. Every edit passes through
 * one TextWatcher, which first rewrites the finished part of the text to single-space-separated
 * words, firing onTagsChanged when the word list changes, and then rebuilds the TagSpan chip
 * images over those words; mUpdating stops the watcher's own edits from re-entering it. The style
 * setters rebuild the chips at once, and a tap on a chip's close area deletes that tag, which
 * again runs through the watcher.
 */
package in.ellaria.utils.hashtagsUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * EditText for hashtags: every word followed by a space becomes a tag, drawn as a chip (the tags
 * background, text colour and a close icon on its right; tapping the icon removes the tag). The
 * text itself stays plain: each tag followed by one space ("#a #b "), plus any word still being
 * typed, so getText() can be sent as it is. The listener hears each change of the tags and the
 * IME's done action.
 */
public class TagsEditText extends EditText {

    /**
     * Raw pixels, not dp; used around the chip's text and icon and again in the hit test for the
     * close area.
     */
    private static final int CHIP_PADDING = 12;

    /**
     * 0 means no close icon, and it also turns off tap-to-remove in onTouchEvent.
     */
    private int mCloseDrawableRight = 0;
    /**
     * Starts as the view's own text colour, set in init, until setTagsTextColor resolves a colour
     * resource.
     */
    private int mTagsTextColor = 0;
    private int mTagsBackground = 0;
    private TagsEditListener mListener;
    /**
     * The tags last reported, compared in normalize so the listener fires only on a real change.
     */
    private List<String> mTags = new ArrayList<>();
    /**
     * True while the watcher edits the text itself; those edits call afterTextChanged again, which
     * would otherwise recurse.
     */
    private boolean mUpdating = false;

    public TagsEditText(Context context) {
        super(context);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TagsEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTagsTextColor = getCurrentTextColor();
        // mTextWatcher is a field initialiser, which Java runs before the constructor body, so it
        // is already set when init adds it.
        addTextChangedListener(mTextWatcher);
        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE && mListener != null) {
                    mListener.onEditingFinished();
                }
                // Returning false leaves the IME action to the default handling after the listener
                // has been told.
                return false;
            }
        });
    }

    public void setCloseDrawableRight(@DrawableRes int drawable) {
        mCloseDrawableRight = drawable;
        // Rebuilds the chips at once so existing tags take the new style; the other two setters do
        // the same.
        updateSpans(getText());
    }

    public void setTagsTextColor(@ColorRes int color) {
        mTagsTextColor = ContextCompat.getColor(getContext(), color);
        updateSpans(getText());
    }

    public void setTagsBackground(@DrawableRes int drawable) {
        mTagsBackground = drawable;
        updateSpans(getText());
    }

    public void setTagsListener(TagsEditListener listener) {
        mListener = listener;
    }

    /**
     * Replaces the text with these tags; empty ones are skipped.
     */
    public void setTags(String... tags) {
        StringBuilder builder = new StringBuilder();
        if (tags != null) {
            for (String tag : tags) {
                if (tag != null && tag.trim().length() > 0) {
                    // Each kept tag is trimmed and followed by one space, so setTags(" a", "",
                    // null, "b") gives "a b "; a tag with inner spaces becomes several tags once
                    // the watcher splits it.
                    builder.append(tag.trim()).append(' ');
                }
            }
        }
        // setText runs the watcher, which draws the chips and reports the tags if they differ from
        // the last ones.
        setText(builder.toString());
        setSelection(length());
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (mUpdating) {
                return;
            }
            mUpdating = true;
            // Order matters: normalize may shift characters, and the spans must be laid over the
            // text it leaves.
            normalize(s);
            updateSpans(s);
            mUpdating = false;
        }
    };

    /**
     * Rewrites the finished part of the text (up to its last space) as "tag tag ", keeping the
     * word being typed after it, and tells the listener when the tags changed.
     */
    private void normalize(Editable s) {
        String text = s.toString();
        // The later of the last space and last newline ends the finished part; with neither,
        // lastSpace is -1, finished is empty and the whole text is the word being typed.
        int lastSpace = Math.max(text.lastIndexOf(' '), text.lastIndexOf('\n'));
        String finished = text.substring(0, lastSpace + 1);

        List<String> tags = new ArrayList<>();
        // Splitting on whitespace runs collapses repeated spaces and newlines; a leading run gives
        // an empty first word, which is skipped.
        for (String word : finished.split("\\s+")) {
            if (word.length() > 0) {
                tags.add(word);
            }
        }
        String normalized = tags.isEmpty() ? "" : TextUtils.join(" ", tags) + " ";
        if (!normalized.equals(finished)) {
            int selection = getSelectionEnd();
            s.replace(0, finished.length(), normalized);
            // The cursor moves back by as many characters as the rewrite removed. Example: "#a
            // #b\n#c" with the cursor at 9 has finished "#a  #b\n" (7 chars) rewritten to "#a #b "
            // (6), so the cursor goes to 8.
            int newSelection = selection - (finished.length() - normalized.length());
            setSelection(Math.max(0, Math.min(s.length(), newSelection)));
        }
        if (!tags.equals(mTags)) {
            mTags = tags;
            if (mListener != null) {
                // The listener gets a copy, so changing it leaves mTags untouched.
                mListener.onTagsChanged(new ArrayList<>(tags));
            }
        }
    }

    /**
     * Draws each finished tag as a chip.
     */
    private void updateSpans(Editable s) {
        if (s == null) {
            return;
        }
        // Old chips are removed first so repeated calls do not stack spans; only TagSpans are
        // removed, other spans stay.
        for (TagSpan span : s.getSpans(0, s.length(), TagSpan.class)) {
            s.removeSpan(span);
        }
        String text = s.toString();
        int start = 0;
        while (start < text.length()) {
            int space = text.indexOf(' ', start);
            if (space < 0) {
                break; // the word being typed stays plain
            }
            // Two spaces in a row give an empty word, which gets no chip.
            if (space > start) {
                String tag = text.substring(start, space);
                // Exclusive at both ends, so text typed next to a chip does not join its span.
                s.setSpan(new TagSpan(createChip(tag), tag), start, space, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            start = space + 1;
        }
    }

    private Drawable createChip(String tag) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setColor(mTagsTextColor);
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        int textHeight = metrics.descent - metrics.ascent;
        int textWidth = (int) Math.ceil(paint.measureText(tag));

        Drawable close = mCloseDrawableRight != 0 ? ContextCompat.getDrawable(getContext(), mCloseDrawableRight) : null;
        int closeSize = close != null ? textHeight : 0;

        // Example: text 100 px wide and 40 px high with a close icon gives a width of 12 + 100 + 6
        // + 40 + 12 = 170 and a height of 40 + 6 = 46.
        int width = CHIP_PADDING + textWidth + (close != null ? CHIP_PADDING / 2 + closeSize : 0) + CHIP_PADDING;
        int height = textHeight + CHIP_PADDING / 2;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (mTagsBackground != 0) {
            Drawable background = ContextCompat.getDrawable(getContext(), mTagsBackground);
            if (background != null) {
                background.setBounds(0, 0, width, height);
                background.draw(canvas);
            }
        }
        // ascent is negative, so the baseline sits 3 px minus the ascent below the top, leaving 3
        // px above and below the text.
        canvas.drawText(tag, CHIP_PADDING, CHIP_PADDING / 4 - metrics.ascent, paint);
        if (close != null) {
            int left = width - CHIP_PADDING - closeSize;
            // The icon is a square as tall as the text, centred vertically (top 3 in the example),
            // with CHIP_PADDING to its right.
            int top = (height - closeSize) / 2;
            close.setBounds(left, top, left + closeSize, top + closeSize);
            close.draw(canvas);
        }
        BitmapDrawable chip = new BitmapDrawable(getResources(), bitmap);
        // ImageSpan sizes the chip from the drawable's bounds, so they must be set here.
        chip.setBounds(0, 0, width, height);
        return chip;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mCloseDrawableRight != 0 && getLayout() != null) {
            Editable text = getText();
            Layout layout = getLayout();
            // Moves the touch into layout coordinates by removing padding and adding scroll.
            float x = event.getX() - getTotalPaddingLeft() + getScrollX();
            float y = event.getY() - getTotalPaddingTop() + getScrollY();
            for (TagSpan span : text.getSpans(0, text.length(), TagSpan.class)) {
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                int line = layout.getLineForOffset(spanStart);
                if (y < layout.getLineTop(line) || y > layout.getLineBottom(line)) {
                    continue;
                }
                float right = layout.getPrimaryHorizontal(spanStart) + span.getDrawable().getBounds().width();
                // The hit zone is chip height plus 2 × CHIP_PADDING wide, measured back from the
                // chip's right edge: 70 px in the example, covering the icon and the padding
                // around it.
                float closeLeft = right - CHIP_PADDING * 2 - span.getDrawable().getBounds().height();
                if (x >= closeLeft && x <= right) {
                    // The tag goes with its trailing space.
                    text.delete(spanStart, Math.min(text.length(), spanEnd + 1));
                    // Consuming the event keeps the tap from the default EditText handling; the
                    // deletion goes through the watcher, which reports the new tags.
                    return true;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * A type of its own lets updateSpans and onTouchEvent find only the chips made here.
     */
    private static class TagSpan extends ImageSpan {

        TagSpan(Drawable drawable, String source) {
            super(drawable, source);
        }
    }

    public interface TagsEditListener {

        /**
         * Receives a copy of the finished tags each time they change.
         */
        void onTagsChanged(Collection<String> tags);

        /**
         * Called when the IME reports its done action.
         */
        void onEditingFinished();
    }
}
