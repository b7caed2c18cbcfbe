/*
 * Shows a square 3×3 grid of avatar cells, inflated from a layout, whose filled cells can be
 * reordered by drag and drop. A long press on a filled cell starts a drag and puts a placeholder
 * view in that cell's slot. Each cell the drag enters then moves the placeholder there by rotating
 * the cells in between. A drop, or a drag that ends without one, puts the dragged cell where the
 * placeholder now is, renumbers every label, and reports the start and end positions to
 * OnSwapListener. show(User) decides which cells can be dragged and which show the "new" icon.
 * startIndex carries the drag's origin from the long-click listener to onSwapDone.
 */
package com.veldator.android.ui.user;

import android.animation.LayoutTransition;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.GridLayout;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.manager.Media;
import com.veldator.android.model.User;
import com.veldator.android.util.ResUtils;

import java.util.ArrayList;
import java.util.List;

public class UserAvatarsSwapView extends GridLayout {
    public interface OnSwapListener {
        /**
         * index is the current child position of a clicked cell that has an image.
         */
        void onMeAvatarsActionClicked(int index);

        /**
         * Called for a cell whose image has no drawable.
         */
        void onMeAvatarsNewClicked();

        /**
         * start is the position where the drag began and end is where the dragged cell was placed.
         * It is only called when the two differ.
         */
        void onMeAvatarsSwapCompleted(int start, int end);
    }

    public UserAvatarsSwapView(Context context) {
        this(context, null);
    }

    public UserAvatarsSwapView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserAvatarsSwapView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater inflater = LayoutInflater.from(context);

        // The layout's views become this grid's direct children. Each one must contain the index
        // text, image and action views looked up below.
        inflater.inflate(R.layout.view_user_avatars_swap, this, true);

        setRowCount(3);
        setColumnCount(3);

        // On API 16 and up, the APPEARING animation is turned off for views added during swaps.
        // The other transition types stay on.
        LayoutTransition transitions = new LayoutTransition();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            transitions.disableTransitionType(LayoutTransition.APPEARING);
        }

        setLayoutTransition(transitions);

        // The placeholder joins the grid only while a drag is in progress. Its drag listener lets
        // drops on it be handled, and entering it is ignored.
        avatarSpace = new View(context);
        avatarSpace.setTag("space");
        avatarSpace.setOnDragListener(dragListener);

        final int childCount = getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            View child = getChildAt(childIndex);
            child.setOnClickListener(clickListener);
            // The tag is set once and moves with the view, and it becomes the drag clip label,
            // e.g. "child_2_drag".
            child.setTag("child_" + childIndex);
            // Labels are 1-based: child 0 shows "1".
            setIndex(child, childIndex);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: height follows width
        int size = getDefaultSize(0, widthMeasureSpec);
        // The width's size is forced on both dimensions, so the grid is as tall as it is wide.
        super.onMeasure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }

    public void show(User user) {
        final int actionNew = ResUtils.attrDrawable(getContext(), R.attr.user_me_avatars_icon_new);
        final int actionEdit = ResUtils.attrDrawable(getContext(), R.attr.user_me_avatars_icon_edit);

        // Only the first user.avatars.length cells get long-press and drag handling, plus an image
        // load and the edit icon.
        for (int index = 0; index < user.avatars.length; index++) {
            View child = getChildAt(index);
            child.setOnLongClickListener(longClickListener);
            child.setOnDragListener(dragListener);
            App.media.load(user, index, Media.Type.small, findImage(child), null);
            findBtnAction(child).setImageResource(actionEdit);
        }

        final int childCount = getChildCount();
        // The remaining cells lose drag handling and their image. The resulting null drawable
        // makes a click on them report onMeAvatarsNewClicked.
        for (int index = user.avatars.length; index < childCount; index++) {
            View child = getChildAt(index);
            child.setOnLongClickListener(null);
            child.setOnDragListener(null);
            findImage(child).setImageDrawable(null);
            findBtnAction(child).setImageResource(actionNew);
        }
    }

    private void onSwapDone(int endIndex) {
        // Every label is rewritten because a move shifts all cells between start and end. For
        // example, moving from 1 to 4 changes positions 1 through 4.
        if (startIndex != endIndex) {
            int childCount = getChildCount();
            for (int index = 0; index < childCount; index++) {
                setIndex(getChildAt(index), index);
            }

            if (listener != null) listener.onMeAvatarsSwapCompleted(startIndex, endIndex);
        }

        // -1 marks that no drag is in progress.
        startIndex = -1;
    }

    private static void setIndex(View container, int childIndex) {
        ((TextView) container.findViewById(R.id.user_me_avatars_swap_child_index))
                .setText(String.valueOf(childIndex + 1));
    }

    private static ImageView findImage(View container) {
        return container.findViewById(R.id.user_me_avatars_swap_child_image);
    }

    private static ImageView findBtnAction(View container) {
        return container.findViewById(R.id.user_me_avatars_swap_child_action);
    }

    public void setListener(OnSwapListener listener) {
        this.listener = listener;
    }

    /**
     * Rotates the cells between the placeholder and target by one step, so the placeholder lands
     * in the target's slot. Example: with the placeholder S at 1 and the target at 4, [S,a,b,c]
     * becomes [a,b,c,S] at positions 1–4. Each view takes the layout params of the slot it moves
     * into, so params stay with positions rather than views.
     */
    private void swapAvatars(View target) {
        int startIndex = indexOfChild(avatarSpace);
        int endIndex = indexOfChild(target);

        List<View> children = new ArrayList<>();
        List<ViewGroup.LayoutParams> layoutParams = new ArrayList<>();

        if (startIndex < endIndex) {
            for (int index = startIndex; index <= endIndex; index++) {
                View child = getChildAt(index);
                children.add(child);
                layoutParams.add(child.getLayoutParams());
            }

            // Moving the first element to the end shifts a, b and c one slot toward the start.
            children.add(children.remove(0));

            int size = children.size();
            for (int index = 0; index < size; index++) {
                View child = children.get(index);
                // Views are placed in ascending positions, so each remove and add pair only moves
                // views at or after the insertion point, and the final order matches the list.
                removeView(child);
                addView(child, index + startIndex, layoutParams.get(index));
            }
        } else {
            for (int index = endIndex; index <= startIndex; index++) {
                View child = getChildAt(index);
                children.add(child);
                layoutParams.add(child.getLayoutParams());
            }

            // For a backward move, [x,a,b,S] becomes [S,x,a,b], so the others shift one slot
            // toward the end.
            children.add(0, children.remove(children.size() - 1));

            int size = children.size();
            for (int index = 0; index < size; index++) {
                View child = children.get(index);
                removeView(child);
                addView(child, index + endIndex, layoutParams.get(index));
            }
        }
    }

    private final OnDragListener dragListener = new OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Entering a cell drags the placeholder into it, so the visible order follows
                    // the finger during the drag.
                    if (v != avatarSpace) swapAvatars(v);
                    break;
                case DragEvent.ACTION_DROP: {
                    // Entering v already moved the placeholder to its cell, so the dragged avatar
                    // takes the placeholder's place even when v, still moving away, got the drop.
                    int index = indexOfChild(avatarSpace);
                    removeView(avatarSpace);
                    // The dragged cell takes the placeholder's layout params, which are those of
                    // the slot it now fills.
                    addView(avatarDragged, index, avatarSpace.getLayoutParams());
                    onSwapDone(index);
                    // Cleared here so the DRAG_ENDED handling below does not place the view a
                    // second time.
                    avatarDragged = null;
                    break;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                    // getResult is false when no view accepted a drop. DRAG_ENDED reaches every
                    // view holding this listener, so the null check lets only the first one
                    // restore the dragged cell.
                    if (!event.getResult() && avatarDragged != null) {
                        final View dragged = avatarDragged;
                        avatarDragged = null;

                        // The restore runs in a posted task, after the current drag event dispatch
                        // has returned.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                int index = indexOfChild(avatarSpace);
                                removeView(avatarSpace);
                                addView(dragged, index, avatarSpace.getLayoutParams());
                                onSwapDone(index);
                            }
                        });
                    }
                    break;
            }

            // Returning true for every action, including DRAG_STARTED, keeps every view with this
            // listener receiving the later drag events.
            return true;
        }
    };

    private final OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Whether the cell's image has a drawable decides the callback. setListener must have
            // been called before cells are clicked.
            ImageView image = findImage(v);
            Drawable drawable = image.getDrawable();

            if (drawable == null) {
                listener.onMeAvatarsNewClicked();
            } else {
                listener.onMeAvatarsActionClicked(indexOfChild(v));
            }
        }
    };

    private final OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // The tag is also the clip label, so each drag's clip names the cell's tag.
            String dragData = v.getTag() + "_drag";
            ClipData.Item dragDataItem = new ClipData.Item(dragData);

            String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData clipData = new ClipData(dragData, clipDescription, dragDataItem);
            View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(v);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // v is passed as the drag's local state.
                v.startDragAndDrop(clipData, dragShadowBuilder, v, 0);
            } else {
                //noinspection deprecation
                v.startDrag(clipData, dragShadowBuilder, v, 0);
            }

            // The position is recorded before v leaves the grid, so onSwapDone can compare it with
            // the drop position.
            startIndex = UserAvatarsSwapView.this.indexOfChild(v);

            removeView(v);
            // The placeholder takes over v's slot and layout params until the drag is dropped or
            // ends.
            addView(avatarSpace, startIndex, v.getLayoutParams());
            avatarDragged = v;

            return true;
        }
    };

    /**
     * A single placeholder view, reused for every drag.
     */
    private final View avatarSpace;

    /**
     * Non-null only between a long press and the drop or restore that puts it back.
     */
    private View avatarDragged;
    private int startIndex;

    private OnSwapListener listener;
}
