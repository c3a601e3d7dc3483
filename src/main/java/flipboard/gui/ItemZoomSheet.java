/*
 * Builds the flip sheet, a view with a commentary field, a magazine picker and Twitter and
 * Facebook share toggles, and flips the given feed item into whichever magazine the picker reports
 * or a magazine reported as remotely added. Every selection goes through onMagazineSelected, which
 * first uploads a local image if the source is not a network URL, then either creates the magazine
 * remotely or flips directly, and hands onFlip to the callback. flipIntoMagazine gathers
 * commentary, mentions and checked services into a usage event and a target list. publishFlip then
 * sends the compose request off the main thread, refreshing the magazine and submitting the event
 * on success. sourceUrl and needsImageUpload are state the upload rewrites once it succeeds, and
 * callers must attach getView() themselves.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.LinearLayout;

import flipboard.activities.FlipboardActivity;
import flipboard.io.FavoritesRepository;
import flipboard.json.Json;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MentionLink;
import flipboard.resources.Resources2;
import flipboard.service.Account;
import flipboard.service.FLAdManager;
import flipboard.service.Flap;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Util;
import flipboard.toolbox.events.EmptySubscriber;
import flipboard.toolbox.events.LifecycleBindings;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageEvents;
import flipboard.util.MagazineActions;
import flipboard.util.ShareHelper;
import flipboard.util.StringPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class ItemZoomSheet {
	/**
	 * Inflated unattached; it also bounds the lifetime of the remote-added and image-upload
	 * subscriptions through bindUntilViewDestroy.
	 */
	private final View view;
	final FlipboardActivity activity;
	private final Section section;
	private final FeedItem feedItem;
	private final String navFrom;
	private FLMentionEditText commentaryInput;
	private FLChameleonToggleButton twitterToggle;
	private FLChameleonToggleButton facebookToggle;
	/**
	 * Starts as the item's source URL and is replaced by the uploaded image URL once an upload
	 * succeeds; publishFlip sends whatever value it holds.
	 */
	private String sourceUrl;
	/**
	 * True only for image items whose source is not an http or https URL, e.g. a local file path;
	 * cleared after a successful upload.
	 */
	private boolean needsImageUpload;
	/**
	 * Optional; while null, commentary taps and focus are ignored.
	 */
	private ItemZoomListener clickListener;
	private ItemZoomCallback flipCallback;

	public ItemZoomSheet(final FlipboardActivity activity, final Section section, FeedItem feedItem,
						 String commentary, final String navFrom, ItemZoomCallback flipCallback) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		// Passing the root view gives the inflater a parent for layout params, but false leaves the
		// view unattached. Callers add it through getView().
		this.view = inflater.inflate(Resources2.Layout2.flip_ui, (ViewGroup) activity.getRootView(), false);
		final LinearLayout layout = (LinearLayout) view.findViewById(Resources2.Id.flip_ui_layout);
		commentaryInput = (FLMentionEditText) view.findViewById(Resources2.Id.flip_ui_commentary);
		twitterToggle = (FLChameleonToggleButton) view.findViewById(Resources2.Id.flip_ui_share_twitter);
		facebookToggle = (FLChameleonToggleButton) view.findViewById(Resources2.Id.flip_ui_share_facebook);
		final int whiteColor = android.support.v4.content.ContextCompat.getColor(activity, Resources2.ColorRes.gray_medium);
		final int accentColor = android.support.v4.content.ContextCompat.getColor(activity, Resources2.ColorRes.gray);
		this.activity = activity;
		this.section = section;
		this.feedItem = feedItem;
		this.navFrom = navFrom;
		commentaryInput.watchMentions(activity, "flipboard", null);
		commentaryInput.setText(commentary);
		this.flipCallback = flipCallback;
		this.sourceUrl = feedItem.getSourceURL();
		this.needsImageUpload = feedItem.isImage() && !URLUtil.isNetworkUrl(sourceUrl);
		String currentSectionId = section != null ? section.getRemoteId() : null;
		// The picker gets the current section's remote id, or null when there is no section, and
		// reports each chosen magazine back through onMagazineSelected.
		FlipUIPresenter flipMagazinePicker = new FlipUIPresenter(activity, currentSectionId,
				new kotlin.jvm.functions.Function1<Magazine, kotlin.Unit>() {
					public kotlin.Unit invoke(final Magazine magazine) {
						onMagazineSelected(magazine);
						return null;
					}
				});
		layout.addView(flipMagazinePicker.getContentView());


		// Only twitter and facebook accounts reveal a toggle; any other composable service is
		// skipped, and a toggle with no matching account keeps its inflated visibility.
		List<Account> composableAccounts = new ArrayList<Account>(FlipboardManager.getInstance().getComposableAccounts());
		List<String> selectedShareServices = FlipboardManager.getInstance().getUser().getSelectedShareServices();
		for (Account account : composableAccounts) {
			String service = account.getService();
			switch (service) {
				case "twitter": {
					// Prefixing FF makes the service tile colour fully opaque, e.g. a tile colour
					// of 123456 becomes #FF123456.
					int fullyOnColor = Color.parseColor("#FF"
							+ FlipboardManager.getInstance().findService(service).tocServiceTileColor);
					twitterToggle.setColors(whiteColor,
							fullyOnColor,
							accentColor,
							fullyOnColor);
					// Pre-checked only if the user's saved share services include this service; a
					// null list leaves it unchecked.
					twitterToggle.setChecked(selectedShareServices != null && selectedShareServices.contains(account.getService()));
					twitterToggle.setVisibility(View.VISIBLE);
					break;
				}
				case "facebook": {
					int fullyOnColor = Color.parseColor("#FF"
							+ FlipboardManager.getInstance().findService(service).tocServiceTileColor);
					facebookToggle.setColors(whiteColor,
							fullyOnColor,
							accentColor,
							fullyOnColor);
					facebookToggle.setChecked(selectedShareServices != null && selectedShareServices.contains(account.getService()));
					facebookToggle.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
		// A tap on a field that already has focus fires onClick, while the tap that first focuses
		// it only changes focus, so both listeners report activation.
		commentaryInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clickListener != null) {
					clickListener.onCommentaryActivated();
				}
			}
		});
		commentaryInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (clickListener != null && hasFocus) {
					clickListener.onCommentaryActivated();
				}
			}
		});

		// Flip into a magazine as soon as it has been added remotely
		FavoritesRepository.sectionUpdates.events()
				.compose(LifecycleBindings.bindUntilViewDestroy(view))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new EmptySubscriber<FavoritesRepository.FavoritesUpdate>() {
					@Override
					public void onNext(FavoritesRepository.FavoritesUpdate favoritesUpdate) {
						super.onNext(favoritesUpdate);

						// Only RemoteAdded updates count; the first of the user's magazines whose
						// remoteid equals the added id is flipped into, and no match does nothing.
						if (favoritesUpdate instanceof FavoritesRepository.FavoritesUpdate.RemoteAdded) {
							String sectionRemoteId = ((FavoritesRepository.FavoritesUpdate.RemoteAdded) favoritesUpdate).getRemoteId();
							for (Magazine magazine : FlipboardManager.getInstance().getUser().getAllMagazines()) {
								if (magazine.remoteid.equals(sectionRemoteId)) {
									onMagazineSelected(magazine);
									return;
								}
							}
						}
					}
				});
	}

	public View getView() {
		return view;
	}

	/**
	 * Chain: ask for storage read permission, read the file, reserve an upload key with Flap, then
	 * upload the key and content together; the result emits the uploaded URL.
	 */
	private Observable<String> prepareImageUpload(final String sourceUrl) {
		return activity.requestPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE)
				.flatMap(new Func1<Boolean, Observable<StringPair>>() {
					@Override
					public Observable<StringPair> call(Boolean granted) {
						// Throwing here turns a denial into onError for the subscriber in
						// onMagazineSelected, which shows the generic flip error.
						if (!granted) {
							throw new RuntimeException("User denied permission!");
						} else {
							return Observable.create(new Observable.OnSubscribe<StringPair>() {
								@Override
								public void call(final Subscriber<? super StringPair> subscriber) {
									String text = MagazineActions.readCappedFile((Activity) activity, sourceUrl);
									final String content = text;
									FlipboardManager manager = FlipboardManager.getInstance();
									subscriber.onStart();
									manager.getFlap().reserveUrl(manager.getUser(), new Flap.Callback<Map<String, Object>>() {
										@Override
										public void onSuccess(Map<String, Object> map) {
											// The key is the map's result entry, or null when
											// absent; it travels with the file content to
											// uploadImage2.
											String key = Util.getString(map, "result", null);
											subscriber.onNext(new StringPair(key, content));
										}

										@Override
										public void onError(String error) {
											subscriber.onError(new RuntimeException(error));
										}
									});
								}
							});
						}
					}
				})
				.flatMap(new Func1<StringPair, Observable<String>>() {
					@Override
					public Observable<String> call(StringPair key) {
						return FlipboardManager.getInstance().getFlapClient().uploadImage2(key);
					}
				});
	}

	/**
	 * Entry point for every chosen magazine; with a pending upload it first replaces sourceUrl and
	 * then calls itself again.
	 */
	void onMagazineSelected(final Magazine magazine) {
		if (needsImageUpload) {
			prepareImageUpload(sourceUrl)
					.compose(LifecycleBindings.bindUntilViewDestroy(view))
					.compose(activity.getActivityLifecycle().bindToLifecycle())
					.subscribe(new EmptySubscriber<String>() {
						@Override
						public void onNext(String s) {
							sourceUrl = s;
							// Clearing the flag makes the recursive call take the flip branch;
							// left set, each call would start another upload.
							needsImageUpload = false;
							onMagazineSelected(magazine);
						}

						@Override
						public void onError(Throwable t) {
							// Permission denial, reservation failure or upload failure all end
							// here, with a warning and no flip.
							ProgressToast.showWarning(activity, activity.getResources().getString(Resources2.StringRes.flip_error_generic));
						}
					});
		} else {
			// flip!
			if (magazine.isDummyMagazine) {
				// A magazine flagged isDummyMagazine is first created through Flap; the flip then
				// targets the magazine the server returns, not this object.
				createMagazineAndFlip(magazine);
			} else {
				flipIntoMagazine(magazine);
			}
			// onFlip is handed to FlipboardManager.post right after the flip or creation request
			// starts, without waiting for its result.
			FlipboardManager.getInstance().post(new Runnable() {
				@Override
				public void run() {
					flipCallback.onFlip();
				}
			});
		}
	}


	/**
	 * Reads commentary and mentions, builds the usage event and target list, and starts
	 * publishFlip; the confirmation toast follows immediately, before the server answers.
	 */
	void flipIntoMagazine(final Magazine magazine) {
		final List<MentionLink> mentionLinks = commentaryInput.getMentions();
		final String commentary = commentaryInput.getStrippedText();
		UsageEvent usageEvent = UsageEvents
				.createItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section, feedItem, null);
		String id = magazine.getAuthStrippedRemoteId();
		final List<String> services = new ArrayList<String>();
		if (commentaryInput.length() > 0) {
			// share to the checked services only when there is commentary
			if (twitterToggle.isChecked()) {
				services.add("twitter");
			}
			if (facebookToggle.isChecked()) {
				services.add("facebook");
			}
		}
		usageEvent.set(UsageEvent.CommonEventData.type,
				magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag);
		usageEvent.set(UsageEvent.CommonEventData.magazine_name, magazine.title);
		usageEvent.set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory == null ? "" : magazine.magazineCategory);
		usageEvent.set(UsageEvent.CommonEventData.magazine_id, id);
		// Example: commentary "nice read" with one mention gives method with_caption, number_items
		// 9 and tap_count 1.
		usageEvent.set(UsageEvent.CommonEventData.method, commentary.length() == 0 ? UsageEvent.EventDataMethod.without_caption : UsageEvent.EventDataMethod.with_caption);
		usageEvent.set(UsageEvent.CommonEventData.target_id, services);
		usageEvent.set(UsageEvent.CommonEventData.number_items, commentary.length());
		usageEvent.set(UsageEvent.CommonEventData.tap_count, mentionLinks.size());
		usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
		// The item's flip ad metric is logged here, before the publish result is known.
		AdMetricValues adMetricValues = feedItem.getAdMetricValues();
		if (adMetricValues != null) {
			FLAdManager.logAdMetric(adMetricValues.getFlip(), feedItem.getFlintAd(), true, false);
		}
		// Default magazines get a magazine_type built by DisplayUtil.concatenate from "default_"
		// and the title.
		if (magazine.magazineIsDefault) {
			String magazineType = DisplayUtil.concatenate("default_", magazine.title);
			usageEvent.set(UsageEvent.CommonEventData.magazine_type, magazineType);
		}
		String fromSectionId = section == null ? null : section.getRemoteId();
		List<String> targets = new ArrayList<String>();
		// The magazine target comes first, then any checked services, e.g. [magazineTarget,
		// "twitter"].
		targets.add(magazine.magazineTarget);
		targets.addAll(services);
		publishFlip(commentary, magazine, sourceUrl, fromSectionId, targets, mentionLinks, usageEvent, feedItem);
		ProgressToast.showMessage(activity, String.format(activity.getString(Resources2.StringRes.flipped_into_format), magazine.title));
	}

	/**
	 * Static, so it holds no reference to the sheet; its subscription is not bound to the view, so
	 * the request is not cancelled when the sheet's view is destroyed.
	 */
	private static void publishFlip(final String commentary, final Magazine magazine,
									final String sourceURL, final String fromSectionId,
									final List<String> targets, final List<MentionLink> mentionLinks,
									final UsageEvent event, final FeedItem item) {

		FlipboardManager.getInstance().getFlapClient().getClient().compose(commentary,
				magazine.service,
				sourceURL,
				fromSectionId,
				targets,
				mentionLinks)
				.subscribeOn(Schedulers.io())
				.map(new Func1<FlapObjectResult<String>, String>() {
					@Override
					public String call(FlapObjectResult<String> result) {
						// On success: refresh the magazine's local section if the user has one,
						// request a user sync, then submit the usage event marked true.
						if (result.success) {
							Section magSection = FlipboardManager.getInstance().getUser().findSection(magazine.remoteid);
							if (magSection != null) {
								FeedUpdater.refreshSection(magSection, false);
							}
							FlipboardManager.getInstance().getUser().requestSync();
							event.submit(true);
							return result.result;
						} else {
							// Throwing inside map sends a false result to the same onError as a
							// network failure.
							throw new RuntimeException("Flap returned false");
						}
					}
				})
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new EmptySubscriber<String>() {
					@Override
					public void onNext(String s) {
						// After success, the flint ad's own flip metric is logged when the item
						// has one.
						Ad ad = item.getFlintAd();
						if (ad != null) {
							AdMetricValues adMetricValues = ad.getMetricValues();
							if (adMetricValues != null) {
								FLAdManager.logAdMetric(adMetricValues.getFlip(), ad, true, false);
							}
						}
					}

					@Override
					public void onError(Throwable t) {
						// Uses the app context, since this static method has no activity; the
						// message depends on whether the network is reachable.
						Context context = FlipboardManager.getInstance().getAppContext();
						ProgressToast progress = new ProgressToast(context);
						final String msg;
						if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
							msg = context.getString(Resources2.StringRes.flip_error_offline);
						} else {
							msg = context.getString(Resources2.StringRes.flip_error_generic);
						}
						progress.warn(msg);
					}
				});
	}

	/**
	 * Creates the magazine with its title, visibility and link, then flips into the created one; a
	 * failure shows an offline or a generic warning.
	 */
	private void createMagazineAndFlip(final Magazine magazine) {
		final FlipboardManager flipboardManager = FlipboardManager.getInstance();
		Flap.Callback callback = new Flap.Callback<Map<String, Object>>() {
			@Override
			public void onSuccess(Map<String, Object> dict) {
				Map<String, Object> map1 = Util.getMap(dict, "magazine");
				if (map1 != null) {
					// Serializing the map back to JSON and parsing it yields a Magazine; a missing
					// magazine map or a null parse ends silently with no flip.
					Magazine magazine = Json.fromJson(Json.toJson(map1), Magazine.class);
					if (magazine != null) {
						ShareHelper.logMagazineEvent(magazine, navFrom);
						flipboardManager.getUser().addMagazine(magazine);
						FlipboardManager.getInstance().post(new Runnable() {
							@Override
							public void run() {
								flipIntoMagazine(magazine);
							}
						});
					}
				}
			}

			@Override
			public void onError(String errorMessage) {
				flipboardManager.post(new Runnable() {
					@Override
					public void run() {
						String errorMessage;
						if (!FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
							errorMessage = activity.getString(Resources2.StringRes.flip_error_offline);
						} else {
							errorMessage = activity.getString(Resources2.StringRes.flip_error_generic);
						}
						activity.getToast().warn(errorMessage);
					}
				});
			}
		};
		String link = magazine.link != null ? magazine.link.toString() : null;
		flipboardManager.getFlap().createMagazine(flipboardManager.getUser(), magazine.title, null,
				magazine.magazineVisibility, null, link, callback);
	}

	public interface ItemZoomCallback {
		void onFlip();
	}

	public interface ItemZoomListener {
		void onCommentaryActivated();
	}

	/**
	 * Replaces any previous listener; passing null turns commentary activation reports off.
	 */
	public void setClickListener(ItemZoomListener listener) {
		clickListener = listener;
	}
}
