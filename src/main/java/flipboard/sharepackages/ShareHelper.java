/*
 * Turns a feed item into an outgoing share for a target app that the caller's intent chooses.
 * share builds one RxJava pipeline. It may render the item to a JPEG behind a content URI,
 * collects ids and links into a SharePackage, shortens links on an IO thread through
 * buildShareChain, composes the message with buildShareText, then on the main thread hands the
 * package to one of three intent builders and logs a usage event. Every stage changes the same
 * SharePackage instance, so later stages read fields that earlier ones filled. Nothing runs until
 * the returned Observable is subscribed.
 */
package flipboard.sharepackages;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;

import flipboard.activities.FlipboardActivity;
import flipboard.core.R;
import flipboard.gui.ProgressToast;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.DisplayUtil;
import flipboard.toolbox.Format;
import flipboard.toolbox.Util;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageEvents;
import flipboard.util.ShareHelperKt;

import java.io.File;
import java.util.Locale;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public final class ShareHelper {

    /**
     * The intent must carry an explicit component, or getComponent() returns null and the first
     * line throws. The target package is read from it both here and in the final dispatch step, so
     * both decisions agree.
     */
    public static Observable<?> share(final FlipboardActivity activity, final Section section, final FeedItem item, final Intent intent, String navFrom) {
        boolean messengerShare = "com.facebook.orca".equals(intent.getComponent().getPackageName());
        // An image is rendered only when the item has an available image and is a flipmag item.
        // Otherwise a single null URI flows on, and every later step treats the share as
        // text-only. The negation of messengerShare is passed as the last argument.
        return (item.getAvailableImage() != null && item.isFlipmagItem() ? renderShareImage(activity, section, item, !messengerShare) : Observable.just((Uri) null))
                .map(new Func1<Uri, SharePackage>() {
                    @Override
                    public SharePackage call(Uri imageUri) {
                        SharePackage sharePackage = new SharePackage();
                        sharePackage.imageUri = imageUri;
                        sharePackage.id = item.getIdString();
                        sharePackage.sourceURL = item.getSourceURL();
                        return sharePackage;
                    }
                })
                .observeOn(rx.schedulers.Schedulers.io())
                .flatMap(buildShareChain(activity, section, item))
                .doOnNext(new Action1<SharePackage>() {
                    @Override public void call(SharePackage sharePackage) {
                        // Whether an image was saved decides whether buildShareText may add the
                        // item's title; with an image the title is left out.
                        boolean shareHasImage = sharePackage.imageUri != null;
                        String shareText = buildShareText(activity, section, item, sharePackage.shortURL, sharePackage.sectionUrl, shareHasImage);
                        sharePackage.text = shareText;
                    }
                })
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new Action1<SharePackage>() {
                    @Override public void call(SharePackage sharePackage) {
                        String packageName = intent.getComponent().getPackageName();
                        // The listed package names get their own builders, which ignore the passed
                        // intent and build a new one. Every other target reuses the caller's
                        // intent, which already names its component.
                        switch (packageName) {
                            case "com.whatsapp":
                                shareToWhatsApp(activity, sharePackage);
                                break;
                            case "com.android.mms":
                            case "com.google.android.apps.messaging":
                            case "com.google.android.talk":
                                shareToSmsApp(activity, sharePackage, packageName);
                                break;
                            default:
                                fillShareIntent(intent, sharePackage, activity, item);
                        }

                        // Logged after dispatch. If the builder throws (shareToSmsApp does not
                        // catch ActivityNotFoundException), this step is skipped and the error
                        // reaches the subscriber's onError.
                        UsageEvent usageEvent = UsageEvents.createItemEvent(item.isSection() ? UsageEvent.EventCategory.section : UsageEvent.EventCategory.item, UsageEvent.EventAction.share,
                                section, item, packageName);
                        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        usageEvent.submit(true);
                    }
                });
    }

    /**
     * Returns the flatMap step that fills the link fields. Each failed request is swallowed by
     * returning the same package unchanged, so shortening never errors the stream and at worst
     * leaves shortURL or sectionUrl null.
     */
    public static Func1<SharePackage, Observable<SharePackage>> buildShareChain(final FlipboardActivity activity, final Section section, final FeedItem item) {
        return new Func1<SharePackage, Observable<SharePackage>>() {
            @Override
            public Observable<SharePackage> call(final SharePackage sharePackage) {
                Func1<Throwable, SharePackage> errorHandler = new Func1<Throwable, SharePackage>() {
                    @Override
                    public SharePackage call(Throwable throwable) {
                        return sharePackage;
                    }
                };
                // Section items share their source URL as it is, with no request. sectionUrl stays
                // null, so buildShareText later takes its section-item branch.
                if (item.isSection()) {
                    sharePackage.shortURL = sharePackage.sourceURL;
                    return Observable.just(sharePackage);
                } else if (section == null) {
                    return shortenUrl(activity, sharePackage).onErrorReturn(errorHandler);
                } else {
                    Observable<SharePackage> shareUrl = shortenSection2(section, sharePackage).onErrorReturn(errorHandler);
                    Observable<SharePackage> shortUrl = shortenUrl(activity, sharePackage).onErrorReturn(errorHandler);
                    // Both requests run, and their results are merged into one stream. Both
                    // write to the same package object, so the last emission carries both links;
                    // a link whose request failed stays null, and the text then falls back to the
                    // source URL.
                    return Observable.merge(shareUrl, shortUrl).takeLast(1);
                }
            }
        };
    }

    /**
     * Requests a permalink for the section from its remote id, display title and image URL, and
     * stores it in sectionUrl. subscribeOn(io) puts the request on an IO thread whoever
     * subscribes.
     */
    static Observable<SharePackage> shortenSection2(Section section, final SharePackage sharePackage) {
        return FlipboardManager.getInstance().getFlapClient().getClient().shortenSection(section.getRemoteId(), section.getDisplayTitle(), section.getImageUrl(), null, null)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .map(new Func1<ShortenSectionResponse, SharePackage>() {
                    @Override
                    public SharePackage call(ShortenSectionResponse shortenSectionResponse) {
                        sharePackage.sectionUrl = shortenSectionResponse.getPermalink();
                        return sharePackage;
                    }
                });
    }

    /**
     * Stores the shortened item link in shortURL. It has no subscribeOn of its own; inside share
     * it is subscribed from the flatMap that follows observeOn(io).
     */
    static Observable<SharePackage> shortenUrl(final FlipboardActivity activity, final SharePackage sharePackage) {
        return FlipboardManager.getInstance().getFlapClient().shortenUrl(activity, null, sharePackage.sourceURL)
                .map(new Func1<ShortenURLResponse, SharePackage>() {
                    @Override
                    public SharePackage call(ShortenURLResponse shortenURLResponse) {
                        sharePackage.shortURL = shortenURLResponse.result;
                        return sharePackage;
                    }
                });
    }

    /**
     * Inflates a new share layout, draws it into an RGB_565 bitmap once the layout emits a ready
     * event, and turns the bitmap into a content URI. The mapping is attached before bindItem is
     * called. readySubject is a ReplaySubject, so a ready event emitted during or after binding
     * still reaches subscribers that arrive later.
     */
    public static Observable<Uri> renderShareImage(final FlipboardActivity activity, Section section, final FeedItem item, boolean messengerShare) {
        ShareImageLayout shareImageLayout = (ShareImageLayout) activity.getLayoutInflater().inflate(R.layout.package_article, null);
        Observable<Uri> stream = shareImageLayout.getReadyEvents().map(new Func1<ShareImageLayout, Uri>() {
            @Override
            public Uri call(ShareImageLayout shareImageLayout) {
                // Uses the measured size, so the layout must have been measured by the time it
                // emits. A zero width or height makes createBitmap throw IllegalArgumentException.
                Bitmap shareImage = Bitmap.createBitmap(shareImageLayout.getMeasuredWidth(), shareImageLayout.getMeasuredHeight(), Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(shareImage);
                shareImageLayout.draw(canvas);
                Uri imageUri = saveShareImage(shareImage, activity);
                // The pixels now live in the saved file, so the bitmap's memory is freed at once;
                // the bitmap must not be used after this.
                shareImage.recycle();
                return imageUri;
            }
        });
        shareImageLayout.bindItem(section, item, messengerShare);
        return stream;
    }

    /**
     * Chooses wording by the kind of section in a fixed order: public magazine, topic, public
     * profile, section item, then a plain story. The first three branches need a non-null
     * shortenedSectionUrl and only then touch section; in this class sectionUrl is set only when a
     * section was given. Example: no image, title "Rain", empty shortened link and no section
     * link. sourceUrl falls back to the item's source URL, and the no-section with-title format
     * gets ("Rain", that URL).
     */
    static String buildShareText(FlipboardActivity activity, Section section, FeedItem item, String shortenedUrl, String shortenedSectionUrl, boolean shareHasImage) {
        String sourceUrl = shortenedUrl;
        if (TextUtils.isEmpty(sourceUrl)) {
            sourceUrl = item.getSourceURL();
        }
        // The title is added only to text-only shares; with an image, or with a null title, the
        // shorter format is used.
        boolean includeTitle = !shareHasImage && item.getTitle() != null;
        if (shortenedSectionUrl != null && section.isMagazine() && !section.isPrivate()) {
            return includeTitle ?
                    Format.format(activity.getString(R.string.share_package_story_magazine_with_title), item.getTitle(), sourceUrl, section.getDisplayTitle(), shortenedSectionUrl) :
                    Format.format(activity.getString(R.string.share_package_story_magazine), sourceUrl, section.getDisplayTitle(), shortenedSectionUrl);
        } else if (shortenedSectionUrl != null && section.isTopic()) {
            return includeTitle ?
                    Format.format(activity.getString(R.string.share_package_story_topic_with_title), item.getTitle(), sourceUrl, section.getDisplayTitle(), shortenedSectionUrl) :
                    Format.format(activity.getString(R.string.share_package_story_topic), sourceUrl, section.getDisplayTitle(), shortenedSectionUrl);
        } else if (shortenedSectionUrl != null && section.isProfile() && !section.isPrivate()) {
            return includeTitle ?
                    Format.format(activity.getString(R.string.share_package_story_generic_with_title), item.getTitle(), sourceUrl, section.getDisplayTitle(), shortenedSectionUrl) :
                    Format.format(activity.getString(R.string.share_package_story_generic), sourceUrl, section.getDisplayTitle(), shortenedSectionUrl);
        } else if (item.isSection()) {
            return Format.format(activity.getString(R.string.you_might_like_section_on_flipboard_format), sourceUrl);
        } else {
            return includeTitle ?
                    Format.format(activity.getString(R.string.share_package_story_no_section_with_title), item.getTitle(), sourceUrl) :
                    Format.format(activity.getString(R.string.share_package_story_no_section), sourceUrl);
        }
    }

    /**
     * Returns null for a null bitmap or when no cache file can be created. Otherwise it writes the
     * JPEG into the share_images cache folder, named by the current time in milliseconds. It then
     * returns a FileProvider content URI whose authority comes from resources, which other apps
     * can read once granted permission.
     */
    static Uri saveShareImage(Bitmap shareImage, Activity activity) {
        if (shareImage == null) {
            return null;
        }
        Uri uri = null;
        File jpegFile = DisplayUtil.createCacheFile(activity, "share_images", System.currentTimeMillis() + ".jpg");
        if (jpegFile != null) {
            ShareHelperKt.saveBitmapToFile(shareImage, jpegFile);
            String authorities = activity.getResources().getString(R.string.share_file_provider_authorities);
            uri = FileProvider.getUriForFile(activity, authorities, jpegFile);
        }
        return uri;
    }

    /**
     * Builds a new send intent limited to the package com.whatsapp. With an image the type is
     * image/jpeg and the text rides along as EXTRA_TEXT; without one it is text/plain.
     */
    static void shareToWhatsApp(final Activity activity, SharePackage sharePackage) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setPackage("com.whatsapp");
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        // Lets the receiver open the content URI made by saveShareImage; without the grant it
        // could not read the file.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            new ProgressToast(activity, "WhatsApp is not installed.").show();
        }
    }

    /**
     * Same shape as the previous builder, but limited to the given messaging package when that is
     * non-null. The text goes into both sms_body and EXTRA_TEXT, so a receiver that reads either
     * key finds it. ActivityNotFoundException is not caught here.
     */
    static void shareToSmsApp(final Activity activity, SharePackage sharePackage, String packageName) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (packageName != null) {
            shareIntent.setPackage(packageName);
        }
        shareIntent.putExtra("sms_body", sharePackage.text);
        shareIntent.putExtra(Intent.EXTRA_TEXT, sharePackage.text);
        if (sharePackage.imageUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
            shareIntent.setType("image/jpeg");
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(shareIntent);
    }

    /**
     * Fills the caller's intent, which already names the target component, then starts it. The
     * shortened link is preferred, falling back to the item's source URL. Targets whose component
     * name contains "mail" get an HTML body from the excerpt plus a footer and any image. Others
     * get plain text from the status text or the title.
     */
    static void fillShareIntent(Intent intent, SharePackage sharePackage, FlipboardActivity activity, FeedItem item) {
        String shareUrl = sharePackage.shortURL != null ? sharePackage.shortURL : item.getSourceURL();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        // EXTRA_TEXT is overwritten before the activity starts.
        intent.putExtra(Intent.EXTRA_TEXT, shareUrl);

        String shareSubject;
        String title;
        String shareText = null;
        // Status items get a subject naming the author and service. The word tweet is used only
        // when the capitalized service name equals twitter ignoring case; any other service gets
        // the status-update word.
        if (item.isStatus()) {
            String resourceString = activity.getString(R.string.tweet_by_name_on_service_format);
            String source = item.getAuthorDisplayName();
            String service = Util.capitalize(item.getService());
            if ("twitter".equalsIgnoreCase(service)) {
                shareSubject = Format.format(resourceString, activity.getString(R.string.tweet), source, service);
            } else {
                shareSubject = Format.format(resourceString, activity.getString(R.string.status_update), source, service);
            }
            title = null;
        } else {
            title = item.getTitle();
            // A null title becomes empty, so the "%s: %s" subjects never contain the word null; an
            // untitled video gives the video label followed by ": ".
            if (title == null) {
                title = "";
            }
            if (item.isPost()) {
                shareSubject = Format.format("%s: %s", activity.getString(R.string.article), title);
            } else if (item.isVideo()) {
                shareSubject = Format.format("%s: %s", activity.getString(R.string.video), title);
            } else if (item.isImage()) {
                shareSubject = Format.format("%s: %s", activity.getString(R.string.picture), title);
            } else if (item.isAlbum()) {
                shareSubject = Format.format("%s: %s", activity.getString(R.string.album), title);
            } else if (item.isAudio()) {
                shareSubject = Format.format("%s: %s", activity.getString(R.string.audio), title);
            } else if (item.isSection()) {
                shareSubject = Format.format(activity.getString(R.string.you_might_like_section_on_flipboard_format), title);
            } else {
                shareSubject = null;
            }
        }

        if (shareSubject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
        }

        // Special handling for email
        boolean shareAsHtml = false;
        String componentName = intent.getComponent().toString();
        // Any component whose full name, lowercased, contains "mail" is treated as an email
        // client.
        if (componentName.toLowerCase(Locale.US).contains("mail")) {
            shareAsHtml = true;
            shareText = item.getStrippedExcerptText();
            if (!TextUtils.isEmpty(shareText)) {
                intent.setType("text/html");
                // Removes every occurrence of the character with code 0xAD before the length is
                // checked.
                shareText = shareText.replaceAll(String.valueOf((char) 0xAD), "");
                // Caps the excerpt at 300 characters: a 450-character excerpt keeps its first 297
                // and gains "...", giving exactly 300.
                if (shareText.length() > 300) {
                    shareText = Format.format("%s...", shareText.substring(0, 297));
                }
            }
        } else {
            if (item.isStatus()) {
                shareText = item.getPlainText();
            } else {
                shareText = item.getTitle();
            }

            // Samsung messaging: drop the title when the subject already contains it
            if (componentName.toLowerCase(Locale.US).contains("samsung.android.messaging")) {
                // Drops the text when it is the title and the subject already contains it.
                // Example: title "Rain" and subject "Article: Rain" make the text null, so only
                // the URL is sent below.
                if (shareSubject != null && shareText != null && shareText.equals(item.getTitle()) && shareSubject.contains(shareText)) {
                    shareText = null;
                }
            }

            intent.setType("text/plain");
        }

        // An empty body becomes just the link. For mail that is an HTML anchor, or the check-out
        // format for sections; for other targets it is the bare URL.
        if (TextUtils.isEmpty(shareText)) {
            if (shareAsHtml) {
                if (item.isSection()) {
                    shareText = Format.format(activity.getString(R.string.check_out_section_format), title, shareUrl, shareUrl);
                } else {
                    shareText = Format.format("<a href=%s>%s</a>", shareUrl, shareUrl);
                }
            } else {
                shareText = shareUrl;
            }
        } else if (DisplayUtil.truncate(shareText, 0).isEmpty()) {
            if (shareAsHtml) {
                if (item.isSection()) {
                    String sectionText = Format.format(activity.getString(R.string.check_out_section_format), title, shareUrl, shareUrl);
                    shareText = Format.format("%s<br/><br/>%s", sectionText, shareText);
                } else {
                    shareText = Format.format("%s<br/><br/><a href=%s>%s</a>", shareText, shareUrl, shareUrl);
                }
            } else {
                shareText = Format.format("%s\n\n%s", shareText, shareUrl);
            }
        }

        // For mail, the footer is appended and the whole body goes through Html.fromHtml, so the
        // receiver gets styled text rather than tags. An attached image switches the type to
        // image/jpeg.
        if (shareAsHtml) {
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                    Format.format("%s<br/><br/>%s", shareText,
                            Format.format(activity.getString(R.string.email_body_footer_format),
                                    "http://www.newsreader.example", FlipboardManager.getInstance().getNowUrl()))));
            if (sharePackage.imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, sharePackage.imageUri);
                intent.setType("image/jpeg");
            }
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
        }
        activity.startActivity(intent);
    }


}
