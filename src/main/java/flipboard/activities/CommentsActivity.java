/*
 * Shows the comment thread of one feed item and lets the user post a comment or a reply.
 * createIntent puts the item in FeedItemCache and sends only section and item ids. onCreate
 * resolves them through the user's sections, builds either a bottom-sheet or a full-screen layout,
 * and shares one ReplyComposer between the input field and the CommentsView. submitComment makes
 * sure an account exists for the chosen service, then posts through the Flap client and refreshes
 * the thread on success. finish keeps unsent text in CommentsView's comment cache, and onCreate
 * restores that draft when the same item is opened again.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.flipboard.bottomsheet.BottomSheetLayout;

import flipboard.app.R;
import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.comments.ReplyComposer;
import flipboard.gui.comments.ReplyState;
import flipboard.gui.community.CommunityJoinPrompts;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.UserService;
import flipboard.service.Account;
import flipboard.service.AlertDialogs;
import flipboard.service.DialogHelper;
import flipboard.service.FLAdManager;
import flipboard.service.FeedItemCache;
import flipboard.service.FeedItemPreloader;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Util;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageEvents;
import flipboard.util.AccountHelper;
import flipboard.util.MentionBuilder;
import flipboard.util.NavigationHelper;
import flipboard.util.SocialHelper;

import java.util.List;
import java.util.Map;

public final class CommentsActivity extends FlipboardActivity {
    Section section;
    FeedItem feedItem;
    CommentsView commentsView;
    FLMentionEditText commentInput;
    View inputContainer;
    FloatingActionButton commentFab;
    /**
     * Pixel gap added to the input's right padding, on top of the send button's width, so typed
     * text stays clear of the button.
     */
    int containerMargin;
    /**
     * Service the comment is posted to; chosen in onCreate, and replaced in submitComment after a
     * successful service login.
     */
    ConfigService configService;
    FeedItem primaryItem;
    /**
     * Tracks which item or comment a reply targets; submitComment reads its target and selected
     * comment.
     */
    private ReplyComposer replyHelper;

    /**
     * section must not be null, since its remote id goes into the intent; the item itself is
     * stored in FeedItemCache and only its id string travels.
     */
    public static Intent createIntent(Context context, Section section, FeedItem item, String nav_from, boolean showKeyboard) {
        FeedItemCache.INSTANCE.putFeedItem(item);
        Intent intent = new Intent(context, CommentsActivity.class);
        intent.putExtra("sid", section.getRemoteId());
        intent.putExtra("item_id_string", item.getIdString());
        intent.putExtra("flipboard_nav_from", nav_from);
        intent.putExtra("show_keyboard", showKeyboard);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the keyboard starts hidden and the window resizes around it
            // when it opens.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        setBottomSheetEnabled(false);
        setContentView(R.layout.comments_screen);
        ViewStub viewStub = findViewById(R.id.comments_content_stub);
        // The stub gets a different layout in bottom-sheet mode; the CommentsView lookup further
        // down depends on the same choice.
        viewStub.setLayoutResource(FlipboardManager.getInstance().isBottomSheetMode() ? R.layout.comments_content : R.layout.commentary_view);
        viewStub.inflate();
        if (FlipboardManager.getInstance().isTablet()) {
            setFinishOnTouchOutside(false);
        }
        inputContainer = findViewById(R.id.comments_input_container);
        commentInput = findViewById(R.id.comments_input);
        commentFab = findViewById(R.id.comments_input_fab);
        commentFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });
        containerMargin = getResources().getDimensionPixelSize(R.dimen.container_margin);

        lockInteraction(false);

        Intent intent = getIntent();
        String sid = intent.getStringExtra("sid");
        // A section the user does not follow is built as a placeholder and registered as a pending
        // section, so the item lookup below has a section to search.
        if (sid != null) {
            section = flipboardManager.getUser().findSection(sid);
            if (section == null) {
                // Not among the user's sections: create a placeholder and add it
                section = new Section(sid, null, null, "flipboard", null, false);
                FlipboardManager.getInstance().getUser().addPendingSection(section);
            }
        }

        final String fromUser = intent.getStringExtra("from_user");

        if (!TextUtils.isEmpty(fromUser)) {
            // When a target user is named, the hint names that user; the same value is later
            // passed to bind and refresh.
            commentInput.setHint(String.format(getString(R.string.reply_to_user_button_title), fromUser));
        }
        commentInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Done action submits; any other action returns false and is left to the
                // system.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    handled = true;
                }
                if (handled) {
                    submitComment();
                }
                return handled;
            }
        });

        String itemId = intent.getStringExtra("item_id_string");
        if (itemId != null && section != null) {
            feedItem = section.findItemById(itemId);
            feedItem = FeedItemPreloader.resolveActivityItem(feedItem);
        }
        // If either the section or the item can't be resolved, the screen closes at once, and the
        // return keeps the rest of setup from running on nulls.
        if (feedItem == null || section == null) {
            finish();
            return;
        }

        primaryItem = feedItem.getPrimaryItem();
        // Items with social context, and Google Reader items, are commented on through their own
        // service; all others go through "flipboard".
        if (feedItem.hasSocialContext() || feedItem.isGoogleReaderItem()) {
            configService = FlipboardManager.getInstance().findService(primaryItem.getService());
        } else {
            configService = FlipboardManager.getInstance().findService("flipboard");
        }

        if (primaryItem.getCanReply()) {
            inputContainer.setVisibility(View.VISIBLE);
            // Posted so it runs after layout, once the send button has a measured width; e.g. a 56
            // px button and a 16 px margin add 72 px of right padding.
            commentInput.post(new Runnable() {
                @Override
                public void run() {
                    commentInput.setPadding(
                            commentInput.getPaddingLeft(),
                            commentInput.getPaddingTop(),
                            commentInput.getPaddingRight() + commentFab.getMeasuredWidth() + containerMargin,
                            commentInput.getPaddingBottom());
                }
            });
            // Must come after configService is set, since resetInput reads its default-share-text
            // flag.
            resetInput();
        } else {
            // The bottom-sheet transform below checks for GONE and then leaves the input alone.
            inputContainer.setVisibility(View.GONE);
            commentFab.setVisibility(View.GONE);
        }

        commentInput.watchMentions(this, primaryItem.getService(), replyHelper);

        boolean showPreview = intent.getBooleanExtra("show_preview", false);

        BottomSheetLayout bottomSheetLayout = FlipboardManager.getInstance().isBottomSheetMode() ?
                (BottomSheetLayout) findViewById(R.id.comments_bottomsheet) : null;
        // In bottom-sheet mode the CommentsView is inflated with the sheet as parent but not
        // attached; showWithSheetView adds it later. Otherwise it is already in the layout.
        commentsView = (CommentsView) (FlipboardManager.getInstance().isBottomSheetMode() ?
                        getLayoutInflater().inflate(R.layout.commentary_view, bottomSheetLayout, false) :
                        findViewById(R.id.comments_view_global));

        // The same ReplyComposer is handed to CommentsView, so a comment picked there becomes the
        // reply target that submitComment reads.
        replyHelper = new ReplyComposer(commentInput);
        commentsView.bind(section, feedItem, fromUser, replyHelper, showPreview);
        commentsView.setPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationHelper.openItem(CommentsActivity.this, feedItem, "social_card");
            }
        });

        final RecyclerView recyclerView = commentsView.getCommentaryRecyclerView();
        final int bottomPadding = inputContainer.getPaddingBottom();
        inputContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Recomputed on each layout so the last comment is not covered: original bottom
                // padding plus input height plus half the button height, e.g. 8 + 48 + 56/2 = 84
                // px.
                recyclerView.setPadding(
                        recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(),
                        bottomPadding + v.getMeasuredHeight() + commentFab.getMeasuredHeight() / 2);
            }
        });

        CommentsView.SocialCardData comment = CommentsView.getCommentCache();
        // The draft is restored only when the cached card is this same item object (reference
        // comparison); the earlier reply thread is restored too.
        if (comment != null && comment.getSocialCardItem() == feedItem) {
            commentInput.setText(comment.getComment());
            replyHelper.replyToThread(comment.getParentItem());
        }

        if (bottomSheetLayout != null) {
            // The sheet peeks at two thirds of the screen height, e.g. 1280 px on a 1920 px
            // screen.
            bottomSheetLayout.setPeekSheetTranslation(DisplayUtil.getScreenHeight() * 2 / 3);
            bottomSheetLayout.setShouldDimContentView(true);

            // The button starts transparent and is faded in by the sheet transform as the sheet
            // opens.
            commentFab.setAlpha(0);

            final BottomSheetLayout bottomSheetCopy = bottomSheetLayout;
            // Posted so the sheet is shown after the layout pass.
            bottomSheetLayout.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheetCopy.showWithSheetView(commentsView, new com.flipboard.bottomsheet.BaseViewTransformer() {
                        @Override
                        public void transformView(float bottomSheetTop, float peekSheetTop, float collapsedSheetTop, BottomSheetLayout parent, View bottomSheet) {
                            // Nothing to move while the input is hidden
                            if (inputContainer.getVisibility() == View.GONE) return;
                            // The ratio is clamped to 0..1. At 1 neither view is offset; at 0 the
                            // input drops by its full height and the button by half its height.
                            // E.g. at 0.5 a 100 px input moves 50 px and a 56 px button moves 56 -
                            // 56 * 0.75 = 14 px.
                            float clamped = Util.clamp(bottomSheetTop / collapsedSheetTop, 0, 1);
                            inputContainer.setTranslationY(inputContainer.getHeight() - inputContainer.getHeight() * clamped);
                            commentFab.setTranslationY(commentFab.getHeight() - commentFab.getHeight() * (0.5f + clamped / 2));
                            // A hardware layer is used only while the sheet is between its two
                            // ends; at rest the button drops back to no layer.
                            if (bottomSheetTop == 0 || bottomSheetTop == parent.getHeight()) {
                                DisplayUtil.setLayerType(commentFab, View.LAYER_TYPE_NONE);
                            } else {
                                DisplayUtil.setLayerType(commentFab, View.LAYER_TYPE_HARDWARE);
                            }
                            commentFab.setAlpha(clamped);
                        }
                    });
                }
            });

            bottomSheetLayout.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State state) {
                    // Hiding the sheet closes the activity, and the listener removes itself so it
                    // fires only once.
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        finish();
                        bottomSheetCopy.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        // usage: social card loaded
        String navFrom = getIntent().getStringExtra("flipboard_nav_from");
        UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryItem, null)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .submit(true);

        commentInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is refused, by clearing it and hiding the keyboard, for a private profile,
                // for a community the user has not joined, and for a community member whose email
                // is not confirmed. Any other case keeps focus.
                if (!hasFocus) return;
                User user = FlipboardManager.getInstance().getUser();
                Account account = user.getAccountForService("flipboard");
                // Without a flipboard account this is null, and the email-confirmation check is
                // skipped.
                UserService userService = account != null ? account.getUserService() : null;
                if (user.privateProfile) {
                    AlertDialogs.INSTANCE.showMakeProfilePublicAlert(CommentsActivity.this, "comment");
                    commentInput.clearFocus();
                    DisplayUtil.hideKeyboard(CommentsActivity.this);
                } else if (section.isCommunity()) {
                    if (!section.getMeta2().isMember()) {
                        CommunityJoinPrompts.instance.showJoinPrompt(CommentsActivity.this, section, "social_card");
                        commentInput.clearFocus();
                        DisplayUtil.hideKeyboard(CommentsActivity.this);
                    } else if (userService != null && !userService.getConfirmedEmail()) {
                        AlertDialogs.INSTANCE.showEmailConfirmationAlert(CommentsActivity.this, section.getRemoteId(), section.getDisplayTitle(), userService.getEmail(), "comment", "social_card");
                        commentInput.clearFocus();
                        DisplayUtil.hideKeyboard(CommentsActivity.this);
                    }
                }
            }
        });

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();

        // Text changes become an empty/non-empty flag, and distinctUntilChanged means the button
        // animates only when that flag flips. The subscription ends when the activity is
        // destroyed.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(commentInput)
                .map(new rx.functions.Func1<CharSequence, Boolean>() {
                    @Override
                    public Boolean call(CharSequence s) {
                        return TextUtils.isEmpty(s);
                    }
                })
                .distinctUntilChanged()
                .compose(LifecycleBindings.bindUntilActivityDestroy(this))
                .subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean isEmpty) {
                        if (isEmpty) {
                            // Shrinks the button to nothing over 100 ms, then hides it and
                            // restores full scale.
                            ViewCompat.animate(commentFab)
                                    .scaleX(0)
                                    .scaleY(0)
                                    .setDuration(100)
                                    .setInterpolator(interpolator)
                                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(View view) {
                                            commentFab.setVisibility(View.INVISIBLE);
                                            commentFab.setScaleX(1);
                                            commentFab.setScaleY(1);
                                        }
                                    })
                                    .start();
                        } else {
                            // Cancelling stops a running shrink. The null listener below replaces
                            // the hide listener still attached to the view's shared animator,
                            // which would otherwise hide the button again when this grow ends.
                            ViewCompat.animate(commentFab).cancel();
                            commentFab.setScaleX(0);
                            commentFab.setScaleY(0);
                            commentFab.setVisibility(View.VISIBLE);
                            ViewCompat.animate(commentFab)
                                    .scaleX(1)
                                    .scaleY(1)
                                    .setDuration(100)
                                    .setInterpolator(interpolator)
                                    .setListener((ViewPropertyAnimatorListener) null)
                                    .start();
                        }
                    }
                });

        // Opening with show_keyboard focuses the input and asks for the keyboard to be shown.
        if (intent.getBooleanExtra("show_keyboard", false)) {
            commentInput.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    /**
     * Runs at setup and after each submit: hides the keyboard, clears mentions and text, and, when
     * the service enables default share text, pre-fills the mention prefix with the cursor after
     * it.
     */
    private void resetInput() {
        DisplayUtil.hideKeyboard(this);
        commentInput.clearMentions();
        Editable editable = commentInput.getText();
        if (editable != null) {
            editable.clear();
        }

        if (configService.defaultShareTextEnabled) {
            String prefix = MentionBuilder.buildMentionPrefix(primaryItem);
            commentInput.setText(prefix);
            commentInput.setSelection(prefix.length());
        }
    }

    @Override
    protected void updateOrientation() {
        // Lets the user's rotation setting decide orientation on this screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public void submitComment() {
        Account account = flipboardManager.getUser().getAccountForService(configService.id);
        // For "flipboard" with a pending account, the login flow runs and submitComment is called
        // again on success. Any other service gets a login prompt that only updates configService,
        // so the user must submit again. Either way nothing is posted now.
        if (account == null) { // Not logged in, so initiate login then resume
            if ("flipboard".equals(configService.id) && AccountHelper.hasPendingAccount()) {
                AccountLoginActivity.launchForNavResult(this,
                        "social_card_view",
                        new TypedStringHolder(null),
                        new kotlin.jvm.functions.Function1<Boolean, kotlin.Unit>() {
                            @Override
                            public kotlin.Unit invoke(Boolean success) {
                                if (success) {
                                    submitComment();
                                }
                                return kotlin.Unit.INSTANCE;
                            }
                        }
                );
            } else {
                SocialHelper.promptServiceLogin(this, configService, new SocialHelper.LoginObserver() {
                    @Override
                    public void onLoginResult(boolean success, ConfigService service) {
                        if (success) {
                            CommentsActivity.this.configService = service;
                        }
                    }
                });
            }
            return;
        }

        // Kept final so the success handler can report the mention count.
        final List mentions = commentInput.getMentions();
        String str = commentInput.getStrippedText();
        FeedItem targetItem = replyHelper.getFeedItem();
        if (targetItem == null) {
            // With no reply target chosen, the comment goes on the primary item.
            targetItem = primaryItem;
        }
        Commentary selectedComment = replyHelper.getSelectedComment();
        String parentCommentaryId = null;
        if (replyHelper.getReplyState() == ReplyState.REPLY_TO_COMMENT && selectedComment != null) {
            // Replies always attach to a top-level comment: replying to A sends A's id, and
            // replying to B, a reply under A, sends A's id as well.
            parentCommentaryId = selectedComment.parentCommentId == null ? selectedComment.id : selectedComment.parentCommentId;
        }
        // The request runs on an io thread and its result is handled on the main thread.
        FlipboardManager.getInstance().getFlapClient().getClient().comment(targetItem.getSocialId(), String.valueOf(str), mentions, parentCommentaryId).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new EmptySubscriber<FlapObjectResult<Map<String, Object>>>() {
            @Override
            public void onError(Throwable e) {
                String resId;
                String title;
                // The title is the same in both cases; only the message changes, depending on
                // whether the network is reachable.
                if (FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
                    resId = CommentsActivity.this.getString(R.string.reply_to_error_generic);
                    title = CommentsActivity.this.getString(R.string.social_action_reply_to_error_title);
                } else {
                    resId = CommentsActivity.this.getString(R.string.reply_to_error_offline);
                    title = CommentsActivity.this.getString(R.string.social_action_reply_to_error_title);
                }
                DialogHelper.showErrorDialog(CommentsActivity.this, title, resId, false);
            }

            @Override
            public void onNext(FlapObjectResult<Map<String, Object>> result) {
                // On success it logs usage with the mention count as tap_count, logs the ad
                // comment metric when the item has one, and reloads the thread.
                if (result.success) {
                    // usage: comment
                    UsageEvents.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryItem, primaryItem.getService())
                            .set(UsageEvent.CommonEventData.tap_count, mentions.size())
                            .submit(true);

                    // ad metric: comment
                    AdMetricValues adMetricValues = feedItem.getAdMetricValues();
                    if (adMetricValues != null) {
                        FLAdManager.logAdMetric(adMetricValues.getComment(), feedItem.getFlintAd(), true, false);
                    }

                    commentsView.refresh(true, getIntent().getStringExtra("from_user"));
                } else if (result.result != null && "relogin".equals(result.result.get("action"))) {
                    Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                    intent.putExtra("service", configService.getService());
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                    startActivity(intent);
                }
            }
        });

        // Clears the input right after the request is sent, without waiting for the result.
        resetInput();
    }

    @Override
    public void finish() {
        super.finish();
        // Non-empty raw text is saved as stripped text with the current reply target, and empty
        // text clears the cache, so each finish overwrites any earlier draft.
        if (!commentInput.getText().toString().isEmpty()) {
            CommentsView.setCommentCache(new CommentsView.SocialCardData(feedItem,
                    commentInput.getStrippedText(), replyHelper.getFeedItem()
            ));
        } else {
            CommentsView.setCommentCache(null);
        }
        if (FlipboardManager.getInstance().isBottomSheetMode()) {
            // In bottom-sheet mode the window closes with no transition animation.
            overridePendingTransition(0, 0);
        }
    }


    @Override
    public String getScreenName() {
        return "social_card";
    }
}
