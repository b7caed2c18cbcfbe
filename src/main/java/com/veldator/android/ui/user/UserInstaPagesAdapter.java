/*
 * Lays out a user's media as pages of a thumbnail grid for a ViewPager. setData slices the media
 * list into Page records holding offset, size, rows, columns and whether the page is last.
 * instantiateItem turns one Page into a vertical LinearLayout of horizontal rows of thumbnail
 * cells. The last page also gets a "more" cell, and Space views pad the bottom row to full width.
 * Thumbnail clicks reach the listener with the media from the cell's tag and its image view, whose
 * transition name matches the full-screen pager's.
 */
package com.veldator.android.ui.user;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.model.User;
import com.veldator.android.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

class UserInstaPagesAdapter extends PagerAdapter {

    interface Listener {

        void onInstaMediaClicked(User.Detailed.Media media, ImageView image);

        void onInstaMoreClicked();

    }

    /**
     * One page's slice of the list: media offset to offset+size-1, laid out in rows by columns
     * cells.
     */
    private static class Page {

        private Page(int offset, int size, int rows, int columns, boolean last) {
            this.offset = offset;
            this.size = size;
            this.rows = rows;
            this.columns = columns;
            this.last = last;
        }

        final int offset;
        final int size;
        final int rows;
        final int columns;
        final boolean last;

    }

    private final Context context;
    private final Listener listener;
    private final List<Page> pages = new ArrayList<>();
    private User.Detailed user;
    private final View.OnClickListener mediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The view's tag is the Media stored on the cell in instantiateItem.
            listener.onInstaMediaClicked((User.Detailed.Media) view.getTag(), findImage(view));
        }
    };
    private final View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            listener.onInstaMoreClicked();
        }
    };

    UserInstaPagesAdapter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    void setData(User.Detailed user) {
        this.user = user;
        pages.clear();
        final int count = user.instas.list.length;
        // With no media, no pages are created and the pager shows nothing.
        if (count > 0) {
            int rows = 2;
            // Three or fewer media fit one row, so pages are a single row of three cells;
            // otherwise two rows of six cells.
            if (count <= 3) {
                rows = 1;
            }
            int columns = 3;
            int pageMedias = rows * columns;
            // Only whole pages are counted, at least 1 and at most 9. For example, 14 media at 6
            // per page gives 2 pages, and 100 gives 16, capped to 9. Media beyond the pages are
            // not shown.
            int pagesCount = count / pageMedias;
            if (pagesCount < 1) {
                pagesCount = 1;
            } else if (pagesCount > 9) {
                pagesCount = 9;
            }
            int remaining = count;
            for (int i = 0; i < pagesCount; i++) {
                boolean last = i == pagesCount - 1;
                // Trace with 14 media: page 0 gets offset 0 and size 6. Page 1 is last and full,
                // so its size drops to 5 (offsets 6 to 10) and its sixth cell holds "more". With 4
                // media there is one page of size 4, not full, so nothing is dropped.
                int size = Math.min(remaining, pageMedias);
                // The last page keeps a cell free for the "more" button
                if (last && size == pageMedias) size--;
                // i * pageMedias is a correct offset because only the last page can be shorter.
                pages.add(new Page(i * pageMedias, size, rows, columns, last));
                remaining -= size;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Page page = pages.get(position);
        LinearLayout pageView = new LinearLayout(context);
        pageView.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // m counts media placed on this page across all rows, and c counts cells in the current
        // row.
        int m = 0;
        for (int r = 0; r < page.rows; r++) {
            LinearLayout rowView = new LinearLayout(context);
            rowView.setOrientation(LinearLayout.HORIZONTAL);
            int c = 0;
            // A row ends when it is full or the page's media run out, so later rows can have fewer
            // media. With 4 media, row 0 gets 3 and row 1 gets 1.
            while (c < page.columns && m < page.size) {
                View mediaView = inflater.inflate(R.layout.item_user_insta_media, rowView, false);
                ImageView image = findImage(mediaView);
                final User.Detailed.Media media = user.instas.list[page.offset + m];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    image.setTransitionName(UiUtils.trUserInstaMedia(media.getId()));
                }
                mediaView.setTag(media);
                mediaView.setOnClickListener(mediaClickListener);
                // The placeholder shows until App.media.load fills the image.
                image.setImageResource(R.drawable.bg_placeholder_gag);
                App.media.load(user, media, image);
                rowView.addView(mediaView);
                c++;
                m++;
            }
            // Only the bottom row gets the "more" cell and the padding. In the 4-media example it
            // holds 1 media, "more", then 1 Space.
            if (r == page.rows - 1) {
                if (page.last) {
                    View moreView = inflater.inflate(R.layout.item_user_insta_more, rowView, false);
                    moreView.setOnClickListener(moreClickListener);
                    rowView.addView(moreView);
                    c++;
                }
                while (c < page.columns) {
                    // Weighted Space cells fill the remaining columns so the bottom row keeps the
                    // same column count as full rows.
                    rowView.addView(new Space(context), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    c++;
                }
            }
            pageView.addView(rowView);
        }
        container.addView(pageView);
        return pageView;
    }

    private static ImageView findImage(View mediaView) {
        return mediaView.findViewById(R.id.image);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

}
