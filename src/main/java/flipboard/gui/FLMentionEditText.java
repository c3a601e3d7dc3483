/*
 * Implements a comment text field that turns '@' mentions into tokens backed by search results.
 * After each edit, watchMentions checks whether the text before the cursor ends in '@' plus
 * letters or digits. If so, it shows a loading row and searches profiles, merged with optional
 * composer results and de-duplicated by user id, then fills the dropdown adapter. Tokens are drawn
 * as '@title' in brand red. The code expects each token to appear in the text as the split
 * character followed by its search term. getMentions and getStrippedText replace each such marker
 * with the result's title, and getMentions also records where each one starts.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import com.tokenautocomplete.TokenCompleteTextView;

import flipboard.gui.comments.ReplyComposer;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.SectionSearchResponse;
import flipboard.resources.Resources2;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.CrashReporter;
import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An auto-searching editText used as the write a comment box to search for author names if tagged with '@'
 */
public class FLMentionEditText extends TokenCompleteTextView {

     /**
      * Created by initialize from every constructor; setSearchResults refills it.
      */
     private SearchResultAdapter adapter;
     static Pattern mentionPattern = Pattern.compile(".*(@[a-zA-Z0-9]+)$");


     /**
      * Each token object is a SearchResultItem; the cast fails for any other type.
      */
     @Override
    protected View getViewForObject(Object object) {
        // The token is a plain text view showing "@" and the result title
        Context context = getContext();
        FLStaticTextView token = new FLStaticTextView(context);
        token.setTextColor(
                android.support.v4.content.ContextCompat.getColor(
                        context,
                        Resources2.color.brand_red
                )
        );
        token.setText("@" + ((SearchResultItem)object).title);
        return token;
    }

    /**
     * Free text is never turned into a result object; this always returns null.
     */
    @Override
    protected Object defaultObject(String s) {
        return null;
    }


    public FLMentionEditText(Context context) {
        super(context);
        initialize(context, null);
    }

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public FLMentionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs);
    }

    /**
     * Applies the font and input settings from XML attributes, then installs the adapter and the
     * token behaviour.
     */
    private void initialize(Context context, AttributeSet attrs) {

        DisplayUtil.setupPaint(context, getPaint());
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, Resources2.styleable.FLTextView);
            String fontweight = typedArray.getString(Resources2.styleable.FLTextView_fontweight);
            //  allow anyone to specify a font-weight or style in the view, but also handle stock android attributes
            if (fontweight == null) {
                fontweight = "normal";
                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                // The raw textStyle attribute arrives as a hex string; the two values checked are
                // the ones that include the bold flag.
                if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                    fontweight = "bold";
                }
            }

            // inject font weight if it is not in edit mode
            if (!isInEditMode()) {
                setTypeface(FlipboardManager.getInstance().getTypeface(fontweight));
            }

            int inputStyle = 0;
            String inputType = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType");

            if (inputType != null) {
                // Integer.decode accepts the raw hex form, so '0x1' gives 1. TYPE_CLASS_TEXT is
                // ORed in, so the field is always a text class.
                inputStyle = Integer.decode(inputType).intValue();
            }
            setInputType(inputStyle | InputType.TYPE_CLASS_TEXT);

            typedArray.recycle();
        }

        // setSearchResults needs the adapter, whichever constructor made the field.
        adapter = new SearchResultAdapter(getContext());
        setAdapter(adapter);

        allowCollapse(false);
        // The split character separates tokens, and getMentions and getStrippedText look for it in
        // front of each search term.
        setSplitChar('\u26a1');
        setDeletionStyle(TokenDeleteStyle.PartialCompletion);
        // findTokenStart walks back from the cursor to the nearest '@', stopping at index 0 if
        // there is none. For example, 'hi @an' with the cursor at 6 returns 3. findTokenEnd keeps
        // the cursor as the end, and terminateToken appends a space.
        setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                int i = cursor - 1;
                while (i > 0 && text.charAt(i) != '@') {
                    i--;
                }
                return i;
            }

            @Override
            public int findTokenEnd(CharSequence charSequence, int i) {
                return i;
            }

            @Override
            public CharSequence terminateToken(CharSequence charSequence) {
                return charSequence + " ";
            }
        });

        setLongClickable(true);
    }

    /**
     * Null means a search is in flight, so the list shows a single loading row; otherwise it shows
     * the results. The dropdown is opened in both cases.
     */
    public void setSearchResults(List<SearchResultItem> results) {
        adapter.clear();
        if (results == null) {
            SearchResultItem searchResultItem = new SearchResultItem();
            searchResultItem.feedType = SearchResultItem.FEED_TYPE_LOADING;
            adapter.add(searchResultItem);
        } else {
            adapter.addAll(results);
        }
        showDropDown();
    }

    public List<MentionLink> getMentions() {

        String text = getText().toString().trim();
        List<SearchResultItem> searchResultItems = getObjects();
        List<MentionLink> mentionLinks = new ArrayList<>(searchResultItems.size());
        for (SearchResultItem searchResultItem : searchResultItems){
            String searchTerm = "\u26a1" + searchResultItem.searchTerm;
            int start = text.indexOf(searchTerm);
            text = text.replace(searchTerm, searchResultItem.title);
            int[] location = {start, searchResultItem.title.length()};
            if (location[0] >= 0 && location[1] <= text.length()) {
                mentionLinks.add(new MentionLink(searchResultItem.userid, location));
            } else {
                CrashReporter.reportException(
                        new RuntimeException("Invalid text location for mention"),
                        "Full text was '" + text + "'\n" +
                        "searchResult title was '" + searchResultItem.title + "'"
                );
            }
        }

        return mentionLinks;
    }

    /**
     * Search term and title are the same text, so getStrippedText turns this token's marker back
     * into that text.
     */
    public void addMention(String userId, String mentionText) {
        SearchResultItem item = new SearchResultItem();
        item.searchTerm = mentionText;
        item.title = mentionText;
        item.userid = userId;
        addObject(item, mentionText);
    }

    /**
     * Removes every mention token, with its text, from the field.
     */
    public void clearMentions() {
        for (Object mention : getObjects()) {
            removeObject(mention);
        }
    }

    /**
     * Replaces every occurrence of each token's marker with its title; unlike getMentions, it does
     * not trim the text.
     */
    public String getStrippedText() {
        String text = getText().toString();
        for (SearchResultItem item : (List<SearchResultItem>) getObjects()) {
            String originalText = "\u26a1" + item.searchTerm;
            text = text.replace(originalText, item.title);
        }
        return text;
    }

    /**
     * Back clears focus before the IME acts on it; the event still goes on to the superclass.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }

        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * subscribe to this textview to keep track of tagged mentions
     * @param context context passed to the composer's author search
     * @param authorId mentions are only searched for the matching author id
     * @param composer optional source of additional author results
     */
    public void watchMentions(final Context context, final String authorId, final ReplyComposer composer) {
                addTextChangedListener(new SimpleTextWatcher() {
                    // Text before the cursor at the latest change; results from an older search
                    // are dropped once this has moved on.
                    CharSequence lastSequence;

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Searching runs only for one author id, the literal compared here; any
                        // other id, or null, returns at once.
                        if (authorId == null || !authorId.equals("flipboard")) {
                            return;
                        }

                        // Only text up to the selection end is matched, so the mention being typed
                        // at the cursor is the one searched.
                        final CharSequence sequence = getText().subSequence(0, getSelectionEnd());
                        lastSequence = sequence;
                        Matcher m = mentionPattern.matcher(sequence);
                        if (m.matches()) {
                            // The loading row is shown only when the dropdown is closed, so
                            // earlier results stay visible while the next search runs.
                            if (!isPopupShowing()) {
                                setSearchResults(null);
                            }
                            final String term = m.group(1);

                            // Flattens the profile search into single items and merges in the
                            // composer's author search when a composer is given. distinct on
                            // userid keeps only the first arrival of each user across both
                            // sources. Each kept item is stamped with the term so its marker can
                            // be found later, and the full list is delivered on the main thread.
                            FlipboardManager.getInstance().getFlapClient().searchSectionsByType(term, "profile")
                                    .flatMap(new Func1<SectionSearchResponse, Observable<SearchResultItem>>() {
                                        @Override
                                        public Observable<SearchResultItem> call(SectionSearchResponse sectionSearchResponse) {
                                            return Observable.from(sectionSearchResponse.searchResultItems);
                                        }
                                    })
                                    .mergeWith(composer == null ? Observable.empty() : composer.searchAuthors(context, term))
                                    .distinct(new Func1<SearchResultItem, String>() {
                                        @Override
                                        public String call(SearchResultItem searchResultItem) {
                                            return searchResultItem.userid;
                                        }
                                    })
                                    .doOnNext(new Action1<SearchResultItem>() {
                                        @Override
                                        public void call(SearchResultItem searchResultItem) {
                                            searchResultItem.searchTerm = term;
                                        }
                                    })
                                    .toList()
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer<List<SearchResultItem>>() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            // A failed search closes the dropdown, including any
                                            // loading row.
                                            throwable.printStackTrace();
                                            dismissDropDown();
                                        }

                                        @Override
                                        public void onNext(List<SearchResultItem> searchResults) {
                                            // Results are shown only if no newer edit has replaced
                                            // lastSequence.
                                            if (sequence.equals(lastSequence)) {
                                                setSearchResults(searchResults);
                                            }
                                        }
                                    });
                        }
                    }
                });
    }
}
