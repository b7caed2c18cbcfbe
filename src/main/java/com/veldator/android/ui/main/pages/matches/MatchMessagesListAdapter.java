/*
 * Turns a bundle of chat messages for one match into typed rows for a RecyclerItemsAdapter and
 * keeps those rows current as messages arrive. Index 0 holds the newest row. setData appends rows
 * from newest to oldest through prependItems, and live inserts new rows at index 0. Each message
 * becomes a media row, a text row or both, with a date separator between neighbouring messages on
 * different calendar days and a loader row at the far end when older pages exist. The row type
 * encodes the sender side, the media orientation and, for a message's first row, whether the next
 * newer message comes from another sender.
 */
package com.veldator.android.ui.main.pages.matches;

import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.MatchMessagesBundle;
import com.veldator.android.util.RecyclerItemsAdapter;
import com.veldator.android.util.UiUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
class MatchMessagesListAdapter extends RecyclerItemsAdapter{

    // Held weakly, so the adapter does not keep the listener alive.
    private final WeakReference<Listener> listener;
    // Messages whose senderUserId equals this id get the "me" row types 2 to 7, and all others get
    // 8 to 13.
    private final int meUserId;
    // Scratch calendars that buildDateSeparator reuses on every call, so calls must not overlap;
    // they use the default time zone.
    private final Calendar calNow = Calendar.getInstance();
    private final Calendar calPrev = Calendar.getInstance();

    MatchMessagesListAdapter(LayoutInflater inflater, Listener listener, int meUserId) {
        // The types used throughout this class follow this factory order: 0 loader, 1 date
        // separator, 2/3 my text, 4/5 my vertical image, 6/7 my horizontal image, 8/9 other text,
        // 10/11 other vertical image, 12/13 other horizontal image. Each odd type is the
        // with_previous layout of the even type before it.
        super(inflater, new HolderFactoryLoader(),
                new HolderFactory(R.layout.item_match_message_date) {
                    @Override
                    public Holder create(View v) { return new HolderDateSeparator(v); }
                },
                new HolderFactoryTextMine(R.layout.item_match_message_text_me),
                new HolderFactoryTextMine(R.layout.item_match_message_text_me_with_previous),
                new HolderFactoryImageMine(R.layout.item_match_message_image_vertical_me),
                new HolderFactoryImageMine(R.layout.item_match_message_image_vertical_me_with_previous),
                new HolderFactoryImageMine(R.layout.item_match_message_image_horizontal_me),
                new HolderFactoryImageMine(R.layout.item_match_message_image_horizontal_me_with_previous),
                new HolderFactoryText(R.layout.item_match_message_text_other),
                new HolderFactoryText(R.layout.item_match_message_text_other_with_previous),
                new HolderFactoryImage(R.layout.item_match_message_image_vertical_other),
                new HolderFactoryImage(R.layout.item_match_message_image_vertical_other_with_previous),
                new HolderFactoryImage(R.layout.item_match_message_image_horizontal_other),
                new HolderFactoryImage(R.layout.item_match_message_image_horizontal_other_with_previous));

        this.listener = new WeakReference<>(listener);
        this.meUserId = meUserId;
    }

    @Override
    protected void onItemClicked(Holder holder, Item item) {
        // HolderImageMine is also a HolderImage, so image rows on both sides reach the listener;
        // the ImageView passed on carries the transition name set in HolderImage.fill. Clicks on
        // text and separator rows are ignored.
        if (holder instanceof MatchMessagesListAdapter.HolderImage){
            listener.get().onMatchMessageImageClicked(((ItemMessage)item).message,
                    ((HolderImage) holder).content);
        }
    }

    @Override
    protected void onLoadMore(Holder holder, ItemLoader loader) {
        // The ItemLoader.context is the oldest message displayed in the list.
        listener.get().onMatchMessagesLoad((MatchMessage)loader.context);
    }

    // Rebuilds every row from scratch. bundle.messages is read from its last element down, and
    // each message is appended after the rows already built, so the last element ends up nearest
    // index 0 and messages.get(0) ends up farthest away, as the loader context below expects.
    void setData(MatchMessagesBundle bundle){
        items.clear();

        for (int i = bundle.messages.size() - 1; i >= 0; i--) {
            prependItems(bundle.messages.get(i));
        }

        if (!items.isEmpty()){
            // The last row belongs to the oldest message, so the closing separator carries that
            // message and gives the oldest day its own date row.
            Item item = items.get(items.size() - 1);
            if (item.type != 1){
                // Inject the date separator, as the content may not start with a date separator.
                items.add(new ItemMessage(1, ((ItemMessage)item).message));
            }
        }

        // The loader row goes last, after the closing separator, and carries the oldest message as
        // its onLoadMore context, or null when the bundle is empty.
        if (bundle.hasNext){
            MatchMessage oldest = bundle.messages.isEmpty() ? null : bundle.messages.get(0);
            items.add(new ItemLoader(0, oldest));
        }

        notifyDataSetChanged();
    }

    // Adds one newly arrived message at the newest end. Rows are collected in inject and then each
    // is inserted at index 0 in turn, which reverses their order: for inject [separator, media,
    // text] the list starts text, media, separator. A single range insert is then notified for the
    // whole batch.
    void live(MatchMessage message){
        int type;
        int size = items.size();
        List<Item> inject = new ArrayList<>();

        // The loader row (type 0) alone holds no message, so the list counts as empty.
        if (size == 0 || items.get(0).type == 0){
            // With nothing to compare against, a date separator for the new message always comes
            // first.
            inject.add(new ItemMessage(1, message));

        } else {
            // Live messages are at index zero. Change the type of the previous first item if it has the same sender.
            ItemMessage itemFirst = (ItemMessage)items.get(0);
            MatchMessage messageFirst = itemFirst.message;
            ItemMessage itemDateSeparator = null;

            // When a separator is in first place, both the date check and the type change are
            // skipped. Otherwise the separator is built by comparing the current newest message
            // with the new one by calendar day.
            if (itemFirst.type != 1){
                // A date separator is built? Directly inject it at index zero.
                itemDateSeparator = buildDateSeparator(messageFirst, message);

                // Same sender as the current newest message: that row's odd type becomes the
                // matching even type, for example 7 becomes 6, because a newer message from the
                // same sender now follows it. The new message is built with previous true, so it
                // takes an odd type. Rows that already have an even type keep it.
                if (messageFirst.senderUserId == message.senderUserId) {

                    type = -1;
                    switch (itemFirst.type){
                        case 3:
                            type = 2;
                            break;
                        case 5:
                            type = 4;
                            break;
                        case 7:
                            type = 6;
                            break;
                        case 9:
                            type = 8;
                            break;
                        case 11:
                            type = 10;
                            break;
                        case 13:
                            type = 12;
                            break;
                    }
                    if (type != -1){
                        items.set(0, new ItemMessage(type, messageFirst));
                        notifyItemChanged(0);
                    }
                }
            }

            if (itemDateSeparator != null) {
                inject.add(itemDateSeparator);
            }
        }

        // Build items for added message.
        buildItems(message, true, inject);

        for (Item item : inject) {
            items.add(0, item);
        }
        notifyItemRangeInserted(0, inject.size());
    }

    // Refreshes the rows of one of my messages after its send status changes, matching by
    // reference rather than by id. The scan runs from the last row to the first and notifies every
    // match. Only types 2 to 7 are checked, because only those holders call displaySending. For a
    // text row whose message has media, two rows starting at i are notified.
    void statusChanged(MatchMessage m){
        Item item;
        int i = items.size() - 1;
        while (i >= 0){
            item = items.get(i);
            switch (item.type){
                case 2:
                case 3:
                    if (((ItemMessage)item).message == m){
                        if (m.hasMedia) {
                            notifyItemRangeChanged(i, 2);
                        } else {
                            notifyItemChanged(i);
                        }
                    }
                    break;

                case 4:
                case 5:
                case 6:
                case 7:
                    if (((ItemMessage)item).message == m){
                        notifyItemChanged(i);
                    }
                    break;
            }
            i--;
        }
    }

    // Appends the rows of a message older than every message already listed. The last row belongs
    // to the next newer message. A separator carrying that newer message goes between the two when
    // they fall on different days, and previous stays true only when their senders differ. The
    // first message into an empty list always gets previous true.
    private void prependItems(MatchMessage message){
        boolean previous = true;

        if (!items.isEmpty()) {
            // Elements at 0 are newer than elements at max.
            MatchMessage messagePrevious = ((ItemMessage)items.get(items.size() - 1)).message;

            // Eventually insert a date separator.
            ItemMessage itemDateSeparator = buildDateSeparator(message, messagePrevious);
            if (itemDateSeparator != null) {
                items.add(itemDateSeparator);
            }

            // The flag is cleared when the previous message has the same sender.
            previous = messagePrevious.senderUserId != message.senderUserId;
        }

        buildItems(message, previous, items);
    }

    // Returns a type 1 row carrying the second argument when the two timestamps fall on different
    // calendar days, and null on the same day. The year is compared as well, because DAY_OF_YEAR
    // repeats: 1 January of two different years both give day 1. Messages at 23:50 and 00:10 the
    // next day are only 20 minutes apart but still get a separator.
    private ItemMessage buildDateSeparator(MatchMessage messageCurrent, MatchMessage messageOlder){
        calNow.setTimeInMillis(messageCurrent.getAt());
        calPrev.setTimeInMillis(messageOlder.getAt());

        if (calNow.get(Calendar.YEAR) != calPrev.get(Calendar.YEAR)
                || calNow.get(Calendar.DAY_OF_YEAR) != calPrev.get(Calendar.DAY_OF_YEAR)) {
            return new ItemMessage(1, messageOlder);
        }

        return null;
    }

    // Adds a media row when hasMedia, then a text row when content is not empty, so one message
    // yields zero, one or two rows. previous picks the odd type for the first row only: my
    // landscape photo with a caption and previous true gives 7, then 2. Any media not flagged
    // landscape gets the vertical types.
    private void buildItems(MatchMessage message, boolean previous, List<Item> items){
        if (message.senderUserId == meUserId) {
            if (message.hasMedia) {
                items.add(new ItemMessage((message.isMediaLandscape
                        ? (previous ? 7 : 6)
                        : (previous ? 5 : 4)), message));
                // Text item always after media item.
                previous = false;
            }

            if (!TextUtils.isEmpty(message.content)) {
                items.add(new ItemMessage((previous ? 3 : 2), message));
            }

        } else {
            if (message.hasMedia) {
                items.add(new ItemMessage((message.isMediaLandscape
                        ? (previous ? 13 : 12)
                        : (previous ? 11 : 10)), message));
                // Text item always after media item.
                previous = false;
            }

            if (!TextUtils.isEmpty(message.content)) {
                items.add(new ItemMessage((previous ? 9 : 8), message));
            }
        }
    }

    // Alpha is reset to 1 for every other status because a recycled holder may still have 0.6 from
    // an earlier row; it is written only when it differs.
    private static void displaySending(MatchMessage m, View v){
        // Messages still being sent are drawn semi-transparent.
        if (m.getStatus() == MatchMessage.STATUS_SENDING){
            if (v.getAlpha() != 0.6F) {
                v.setAlpha(0.6F);
            }
        } else {
            if (v.getAlpha() != 1.0F) {
                v.setAlpha(1.0F);
            }
        }
    }

    // onMatchMessagesLoad receives the oldest shown message, or null, as the point to load older
    // history from; onMatchMessageImageClicked receives the tapped message and its ImageView.
    @SuppressWarnings("WeakerAccess")
    interface Listener {
        void onMatchMessagesLoad(MatchMessage at);
        void onMatchMessageImageClicked(MatchMessage message, ImageView image);
    }

    // Reuses the content TextView of HolderText but never calls super.fill, so the message text is
    // not set; the message and the view go to App.at.showDate instead.
    private static class HolderDateSeparator extends HolderText {

        private HolderDateSeparator(View v) {
            super(v);
        }

        @Override
        public void fill(ItemMessage item, MatchMessagesListAdapter adapter) {
            App.at.showDate(item.message, content);
        }
    }

    private static class HolderText extends Holder<ItemMessage, MatchMessagesListAdapter> {

        protected final TextView content;

        private HolderText(View v) {
            super(v);
            content = v.findViewById(R.id.content);
        }

        @Override
        public void fill(ItemMessage item, MatchMessagesListAdapter adapter) {
            content.setText(item.message.content);
        }
    }

    private static class HolderFactoryText extends HolderFactory {

        private HolderFactoryText(int layout) {
            super(layout);
        }

        @Override
        public Holder create(View v) { return new HolderText(v); }
    }

    private static class HolderTextMine extends HolderText {

        private HolderTextMine(View v) {
            super(v);
        }

        @Override
        public void fill(ItemMessage item, MatchMessagesListAdapter adapter) {
            super.fill(item, adapter);
            displaySending(item.message, content);
        }
    }

    private static class HolderFactoryTextMine extends HolderFactory {

        private HolderFactoryTextMine(int layout) {
            super(layout);
        }

        @Override
        public Holder create(View v) { return new HolderTextMine(v); }
    }

    // Loads the message media into the content ImageView through App.media. It names the view with
    // UiUtils.trMatchMedia of the message id, the same naming MatchMessagesMediasActivity uses
    // when it maps its shared element.
    private static class HolderImage extends Holder<ItemMessage, MatchMessagesListAdapter> {

        protected final ImageView content;

        private HolderImage(View v) {
            super(v);
            content = v.findViewById(R.id.content);
        }

        @Override
        public void fill(ItemMessage item, MatchMessagesListAdapter adapter) {
            App.media.load(item.message, content, null, null, null);
            ViewCompat.setTransitionName(content, UiUtils.trMatchMedia(item.message.getId()));
        }
    }

    private static class HolderFactoryImage extends HolderFactory {

        private HolderFactoryImage(int layout) {
            super(layout);
        }

        @Override
        public Holder create(View v) { return new HolderImage(v); }
    }

    private static class HolderImageMine extends HolderImage {

        private HolderImageMine(View v) {
            super(v);
        }

        @Override
        public void fill(ItemMessage item, MatchMessagesListAdapter adapter) {
            super.fill(item, adapter);
            displaySending(item.message, content);
        }
    }

    private static class HolderFactoryImageMine extends HolderFactory {

        private HolderFactoryImageMine(int layout) {
            super(layout);
        }

        @Override
        public Holder create(View v) { return new HolderImageMine(v); }
    }

    // Media, text and separator rows built for one message share the same MatchMessage object,
    // which statusChanged relies on when it compares by reference.
    private static class ItemMessage extends Item {

        protected final MatchMessage message;

        private ItemMessage(int type, MatchMessage message) {
            super(type);
            this.message = message;
        }
    }
}
