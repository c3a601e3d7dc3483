// Stands in for TokenAutoComplete's TokenCompleteTextView: a MultiAutoCompleteTextView that turns each
// picked completion into a token (the split char and the token's text, drawn as the object's view).
package com.tokenautocomplete;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The library can also report added and removed tokens to a TokenListener, set what a tapped token
 * does, and refuse duplicate objects; this stub has none of these.
 */
public abstract class TokenCompleteTextView<T> extends MultiAutoCompleteTextView {

    /** What a token turns into when the user deletes into it. */
    public enum TokenDeleteStyle {
        /** The token's text stays, as plain text. */
        _Parent,
        /** The whole token goes. */
        Clear,
        /** The text that was typed to complete it comes back. */
        PartialCompletion,
        /** The object's toString() comes back. */
        ToString
    }

    private char[] splitChar = {',', ';'};
    private TokenDeleteStyle deletionStyle = TokenDeleteStyle._Parent;
    private boolean allowCollapse = true;
    private Tokenizer tokenizer;
    private Object selectedObject;
    private boolean internalEdit;
    private final List<TokenSpan> hitTokens = new ArrayList<>();

    public TokenCompleteTextView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TokenCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setTokenizer(new CommaTokenizer());
        addTextChangedListener(new TokenTextWatcher());
    }

    /** The view that shows the object as a token. */
    protected abstract View getViewForObject(T object);

    /** The object for text typed up to a split char without a pick from the list; null makes no token. */
    protected abstract T defaultObject(String completionText);

    /** Whether the tokens may be shown collapsed while the field has no focus; this stand-in always shows them all. */
    public void allowCollapse(boolean allowCollapse) {
        this.allowCollapse = allowCollapse;
    }

    /** The char put before each token's text, which also completes typed text when typed. */
    public void setSplitChar(char splitChar) {
        this.splitChar = new char[]{splitChar};
    }

    public void setDeletionStyle(TokenDeleteStyle deletionStyle) {
        this.deletionStyle = deletionStyle;
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        super.setTokenizer(tokenizer);
        this.tokenizer = tokenizer;
    }

    /** The objects of the tokens in the text, in order. */
    @SuppressWarnings("unchecked")
    public List<T> getObjects() {
        final Editable text = getText();
        TokenSpan[] tokens = text.getSpans(0, text.length(), TokenSpan.class);
        Arrays.sort(tokens, new Comparator<TokenSpan>() {
            @Override
            public int compare(TokenSpan left, TokenSpan right) {
                return text.getSpanStart(left) - text.getSpanStart(right);
            }
        });
        List<T> objects = new ArrayList<>(tokens.length);
        for (TokenSpan token : tokens) {
            objects.add((T) token.object);
        }
        return objects;
    }

    /** Adds a token for the object at the end of the text, with sourceText as its text. */
    public void addObject(T object, CharSequence sourceText) {
        if (object == null) {
            return;
        }
        Editable text = getText();
        internalEdit = true;
        text.append(buildToken(object, sourceText));
        internalEdit = false;
        setSelection(text.length());
    }

    /** Removes the tokens of the object, together with their text. */
    public void removeObject(T object) {
        Editable text = getText();
        internalEdit = true;
        for (TokenSpan token : text.getSpans(0, text.length(), TokenSpan.class)) {
            if (token.object == object || (object != null && object.equals(token.object))) {
                int start = text.getSpanStart(token);
                int end = text.getSpanEnd(token);
                text.removeSpan(token);
                text.delete(start, end);
            }
        }
        internalEdit = false;
    }

    private SpannableStringBuilder buildToken(T object, CharSequence tokenText) {
        SpannableStringBuilder token = new SpannableStringBuilder(String.valueOf(splitChar[0]) + tokenizer.terminateToken(tokenText));
        // A terminator's trailing spaces stay plain text, keeping the cursor clear of the token.
        int end = token.length();
        while (end > 1 && Character.isWhitespace(token.charAt(end - 1))) {
            end--;
        }
        token.setSpan(new TokenSpan(getViewForObject(object), object, tokenText), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return token;
    }

    private String currentCompletionText() {
        Editable text = getText();
        int end = getSelectionEnd();
        int start = tokenizer.findTokenStart(text, end);
        return TextUtils.substring(text, start, end);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        selectedObject = selectedItem;
        switch (deletionStyle) {
            case Clear:
                return "";
            case PartialCompletion:
                return currentCompletionText();
            case ToString:
                return selectedItem != null ? selectedItem.toString() : "";
            default:
                return super.convertSelectionToString(selectedItem);
        }
    }

    /** The pick from the list replaces the text being completed with a token. */
    @Override
    @SuppressWarnings("unchecked")
    protected void replaceText(CharSequence text) {
        clearComposingText();
        T object = (T) selectedObject;
        selectedObject = null;
        if (object == null) {
            return;
        }
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = tokenizer.findTokenStart(editable, end);
        internalEdit = true;
        editable.replace(start, end, buildToken(object, text));
        internalEdit = false;
    }

    private void completeTyped(Editable text, int splitIndex) {
        int start = tokenizer.findTokenStart(text, splitIndex);
        if (start >= splitIndex) {
            return;
        }
        String typed = TextUtils.substring(text, start, splitIndex).trim();
        if (typed.isEmpty() || text.getSpans(start, splitIndex, TokenSpan.class).length > 0) {
            return;
        }
        T object = defaultObject(typed);
        if (object != null) {
            internalEdit = true;
            text.replace(start, splitIndex + 1, buildToken(object, typed));
            internalEdit = false;
        }
    }

    private CharSequence textAfterDeletion(TokenSpan token) {
        switch (deletionStyle) {
            case Clear:
                return "";
            case ToString:
                return String.valueOf(token.object);
            default:
                return token.text;
        }
    }

    private class TokenTextWatcher implements TextWatcher {
        private int typedSplitIndex = -1;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (internalEdit || !(s instanceof Spanned) || count == 0) {
                return;
            }
            Spanned spanned = (Spanned) s;
            for (TokenSpan token : spanned.getSpans(start, start + count, TokenSpan.class)) {
                if (spanned.getSpanStart(token) < start + count && spanned.getSpanEnd(token) > start) {
                    hitTokens.add(token);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            typedSplitIndex = -1;
            if (!internalEdit && count == 1 && before == 0) {
                char typed = s.charAt(start);
                for (char split : splitChar) {
                    if (typed == split) {
                        typedSplitIndex = start;
                    }
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (internalEdit) {
                return;
            }
            if (!hitTokens.isEmpty()) {
                List<TokenSpan> tokens = new ArrayList<>(hitTokens);
                hitTokens.clear();
                internalEdit = true;
                for (TokenSpan token : tokens) {
                    int start = s.getSpanStart(token);
                    int end = s.getSpanEnd(token);
                    if (start < 0) {
                        continue;
                    }
                    s.removeSpan(token);
                    CharSequence replacement = start == end ? "" : textAfterDeletion(token);
                    s.replace(start, end, replacement);
                    setSelection(start + replacement.length());
                }
                internalEdit = false;
            } else if (typedSplitIndex >= 0 && typedSplitIndex < s.length()) {
                int index = typedSplitIndex;
                typedSplitIndex = -1;
                completeTyped(s, index);
            }
        }
    }

    /** Draws the token's view in place of its text. */
    private static class TokenSpan extends ReplacementSpan {
        final View view;
        final Object object;
        final CharSequence text;

        TokenSpan(View view, Object object, CharSequence text) {
            this.view = view;
            this.object = object;
            this.text = text;
        }

        /**
         * The view is measured with no width bound, so a wide token can grow past the field; the
         * library's span measures it at most as wide as the field allows.
         */
        private void layoutView() {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            layoutView();
            if (fm != null) {
                int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
                if (extra > 0) {
                    fm.ascent -= extra / 2;
                    fm.descent += extra - extra / 2;
                    fm.top = fm.ascent;
                    fm.bottom = fm.descent;
                }
            }
            return view.getMeasuredWidth();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            if (view.getWidth() == 0) {
                layoutView();
            }
            canvas.save();
            canvas.translate(x, top + (bottom - top - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
    }
}
