// Stands in for the support library's NotificationCompat: its Builder and styles hand on to the
// framework's Notification.Builder and styles and build a real Notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {

    public static class Builder {
        final Notification.Builder mBuilder;
        Style mStyle;

        public Builder(Context context, String channelId) {
            // The framework's Notification.Builder that takes a channel id exists only from API
            // 26, so this stub fails on older releases, where the support library's Builder keeps
            // the fields itself and still builds a notification.
            mBuilder = new Notification.Builder(context, channelId);
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setColor(int argb) {
            mBuilder.setColor(argb);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            mBuilder.setTicker(tickerText);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            mBuilder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setWhen(long when) {
            mBuilder.setWhen(when);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setLights(int argb, int onMs, int offMs) {
            mBuilder.setLights(argb, onMs, offMs);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            mBuilder.setLargeIcon(icon);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            mBuilder.addAction(icon, title, intent);
            return this;
        }

        public Builder setStyle(Style style) {
            if (mStyle != style) {
                mStyle = style;
                if (style != null) {
                    style.setBuilder(this);
                }
            }
            return this;
        }

        public Notification build() {
            if (mStyle != null) {
                mBuilder.setStyle(mStyle.mStyle);
            }
            return mBuilder.build();
        }
    }

    public abstract static class Style {
        final Notification.Style mStyle;
        Builder mBuilder;

        Style(Notification.Style style) {
            mStyle = style;
        }

        public void setBuilder(Builder builder) {
            if (mBuilder != builder) {
                mBuilder = builder;
                if (builder != null) {
                    builder.setStyle(this);
                }
            }
        }
    }

    public static class BigPictureStyle extends Style {
        public BigPictureStyle() {
            super(new Notification.BigPictureStyle());
        }

        public BigPictureStyle(Builder builder) {
            this();
            setBuilder(builder);
        }

        public BigPictureStyle bigPicture(Bitmap b) {
            ((Notification.BigPictureStyle) mStyle).bigPicture(b);
            return this;
        }

        public BigPictureStyle bigLargeIcon(Bitmap b) {
            ((Notification.BigPictureStyle) mStyle).bigLargeIcon(b);
            return this;
        }

        public BigPictureStyle setSummaryText(CharSequence cs) {
            ((Notification.BigPictureStyle) mStyle).setSummaryText(cs);
            return this;
        }
    }

    public static class BigTextStyle extends Style {
        public BigTextStyle() {
            super(new Notification.BigTextStyle());
        }

        public BigTextStyle(Builder builder) {
            this();
            setBuilder(builder);
        }

        public BigTextStyle bigText(CharSequence cs) {
            ((Notification.BigTextStyle) mStyle).bigText(cs);
            return this;
        }
    }

    public static class InboxStyle extends Style {
        public InboxStyle() {
            super(new Notification.InboxStyle());
        }

        public InboxStyle addLine(CharSequence cs) {
            ((Notification.InboxStyle) mStyle).addLine(cs);
            return this;
        }
    }
}
