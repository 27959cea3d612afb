/*
 * Shows a list of titled messages on a timer through a callback. Each item is shown after its own
 * delay and hidden after its duration, both counted from the scheduleAll call. Show messages carry
 * the item itself, while hide messages carry only the item's hash. The handler remembers the hash
 * of the item on screen, so a late hide for an item that was already replaced does nothing. Items
 * are supplied through TimedMessageBuilder, and cancelAll drops all pending show and hide
 * messages.
 */
package com.renmelia.consumer.widgets;

import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.renmelia.consumer.utils.WeakHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TimedMessageHandler extends WeakHandler<Fragment> {

    private final int MSG_SHOW = 1;

    private final int MSG_HIDE = 2;

    /**
     * Template show messages, one per item, kept unsent; each scheduleAll sends copies of them.
     */
    private Message[] messages;

    private MessageCallback callback;

    /**
     * Hash of the item on screen, or 0 when none is shown.
     */
    private int activeItemHash;

    public interface MessageCallback {

        public void onShow(String title, String description);

        public void onHide();
    }

    public TimedMessageHandler(Fragment fragment, Looper looper, MessageCallback callback, MessageItem[] items) {
        super(fragment, looper);
        this.messages = new Message[items.length];
        this.callback = callback;
        for (int i = 0; i < items.length; i++) {
            // Messages are built once here and copied by scheduleAll on each call.
            messages[i] = obtainMessage(MSG_SHOW, items[i]);
        }
    }

    public void scheduleAll() {
        for (Message msg : messages) {
            // Message.obtain(msg) sends a copy, so the template stays unsent for later calls.
            // Example: a delay of 1000 and a duration of 3000 show the item at 1000 ms and hide it
            // at 4000 ms.
            sendMessageDelayed(Message.obtain(msg), ((MessageItem) msg.obj).delayMs);
            // The hash is boxed into an Integer here and unboxed in handleMessage.
            Message hideMsg = obtainMessage(MSG_HIDE, msg.obj.hashCode());
            sendMessageDelayed(hideMsg, ((MessageItem) msg.obj).delayMs + ((MessageItem) msg.obj).durationMs);
        }
    }

    public void cancelAll() {
        removeMessages(MSG_HIDE);
        removeMessages(MSG_SHOW);
    }

    @Override
    public void handleMessage(Message message) {
        if (getTarget() == null) {
            // always check if our host object still exists before doing anything
            return;
        }
        switch (message.what) {
            case MSG_SHOW:
                // Whatever is showing is hidden before the new item is shown, so a show that
                // overlaps an earlier item replaces it.
                callback.onHide();
                MessageItem item = (MessageItem) message.obj;
                callback.onShow(item.title, item.description);
                activeItemHash = item.hashCode();
                break;

            case MSG_HIDE:
                int hashCode = (Integer) message.obj;
                // Items that are equal by equals share a hash, so one item's hide also hides an
                // equal item that replaced it.
                if (activeItemHash == hashCode) {
                    callback.onHide();
                    activeItemHash = 0;
                }
                break;
        }

    }

    public static class TimedMessageBuilder {

        /**
         * The fragment is held weakly until build; if it has been collected by then, build passes
         * null.
         */
        private WeakReference<Fragment> fragmentRef;

        private Looper looper;

        private MessageCallback callback;

        private List<MessageItem> items = new ArrayList<MessageItem>();

        public TimedMessageBuilder(Fragment fragment, Looper looper, MessageCallback callback) {
            this.fragmentRef = new WeakReference<Fragment>(fragment);
            this.looper = looper;
            this.callback = callback;
        }

        public TimedMessageBuilder add(String title, String description, int delayMs, int durationMs) {
            MessageItem item = new MessageItem();
            item.title = title;
            item.description = description;
            item.delayMs = delayMs;
            item.durationMs = durationMs;
            items.add(item);
            return this;
        }

        public TimedMessageHandler build() {
            return new TimedMessageHandler(fragmentRef.get(), looper, callback,
                    items.toArray(new MessageItem[items.size()]));
        }

    }

    /**
     * equals and hashCode both use all four fields, so hide matching is by content, not by
     * identity.
     */
    private static class MessageItem {

        private String title;

        private String description;

        private int delayMs;

        private int durationMs;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            MessageItem that = (MessageItem) o;

            if (delayMs != that.delayMs)
                return false;
            if (durationMs != that.durationMs)
                return false;
            if (title != null ? !title.equals(that.title) : that.title != null)
                return false;
            return !(description != null ? !description.equals(that.description) : that.description != null);

        }

        @Override
        public int hashCode() {
            int result = title != null ? title.hashCode() : 0;
            result = 31 * result + (description != null ? description.hashCode() : 0);
            result = 31 * result + delayMs;
            result = 31 * result + durationMs;
            return result;
        }
    }

}
