/*
 * Carries one notification action button through a Parcel, so that a list of them can travel in a
 * Bundle inside an intent. writeToParcel writes the six fields in a fixed order, the private
 * Parcel constructor reads them back in that same order, and CREATOR is what rebuilds each one.
 * Every field is final, and the getters are the only way to read them.
 */
package com.prilefen.notificationandroidhandler;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One action button of a local notification, handed over in the intent's "actionsBundle". Pressing
 * it makes LocalNotificationActionHandler call handlerMethod on gameObject with the identifier.
 */
public class NotificationAction implements Parcelable {
    private final String identifier;
    private final String title;
    private final String icon;
    private final boolean foreground;
    private final String gameObject;
    private final String handlerMethod;

    public NotificationAction(String identifier, String title, String icon, boolean foreground, String gameObject, String handlerMethod) {
        this.identifier = identifier;
        this.title = title;
        this.icon = icon;
        this.foreground = foreground;
        this.gameObject = gameObject;
        this.handlerMethod = handlerMethod;
    }

    /**
     * Java evaluates the arguments left to right, so the reads run in writeToParcel's order.
     * Reordering either side without the other shifts values into the wrong fields.
     */
    private NotificationAction(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readInt() != 0, in.readString(), in.readString());
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public boolean isForeground() {
        return foreground;
    }

    public String getGameObject() {
        return gameObject;
    }

    public String getHandlerMethod() {
        return handlerMethod;
    }

    @Override
    public int describeContents() {
        // Nothing here holds a file descriptor, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(title);
        dest.writeString(icon);
        // foreground travels as 1 or 0, and any non-zero int reads back as true.
        dest.writeInt(foreground ? 1 : 0);
        dest.writeString(gameObject);
        dest.writeString(handlerMethod);
    }

    /**
     * This must be a public static field named CREATOR, because reading the list back from a
     * Bundle looks it up.
     */
    public static final Creator<NotificationAction> CREATOR = new Creator<NotificationAction>() {
        @Override
        public NotificationAction createFromParcel(Parcel in) {
            return new NotificationAction(in);
        }

        @Override
        public NotificationAction[] newArray(int size) {
            return new NotificationAction[size];
        }
    };
}
