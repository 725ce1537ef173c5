// Stand-in for the support library's NotificationCompat: its Builder and styles hand on to android.app.Notification.
package android.support.v4.c;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class bc {

    /** Style */
    public abstract static class Style {
        final Notification.Style style;

        Style(Notification.Style style) {
            this.style = style;
        }
    }

    /** BigPictureStyle */
    public static class b_2 extends Style {
        private final Notification.BigPictureStyle big;

        public b_2() {
            this(new Notification.BigPictureStyle());
        }

        private b_2(Notification.BigPictureStyle big) {
            super(big);
            this.big = big;
        }

        /** setBigContentTitle */
        public b_2 a(CharSequence title) {
            big.setBigContentTitle(title);
            return this;
        }

        /** setSummaryText */
        public b_2 b(CharSequence text) {
            big.setSummaryText(text);
            return this;
        }

        /** bigPicture */
        public b_2 a(Bitmap picture) {
            big.bigPicture(picture);
            return this;
        }
    }

    /** InboxStyle */
    public static class h extends Style {
        private final Notification.InboxStyle inbox;

        public h() {
            this(new Notification.InboxStyle());
        }

        private h(Notification.InboxStyle inbox) {
            super(inbox);
            this.inbox = inbox;
        }

        /** addLine */
        public h c(CharSequence line) {
            inbox.addLine(line);
            return this;
        }
    }

    /** Builder */
    public static class d_2 {
        private final Notification.Builder builder;

        public d_2(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setSmallIcon */
        public d_2 a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setTicker */
        public d_2 e(CharSequence ticker) {
            builder.setTicker(ticker);
            return this;
        }

        /** setWhen */
        public d_2 a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** setAutoCancel */
        public d_2 e(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** setContentTitle */
        public d_2 a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public d_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setContentIntent */
        public d_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setStyle */
        public d_2 a(Style style) {
            // A null style throws NullPointerException here, while the library's setStyle accepts
            // null and clears the style.
            builder.setStyle(style.style);
            return this;
        }

        /** build */
        public Notification c() {
            return builder.build();
        }
    }
}
