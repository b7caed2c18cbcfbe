/*
 * Draws bump items on a map through the clustering library. A single item becomes an avatar inside
 * a frame chosen by reaction or gender, and a group of two or more becomes a count badge split by
 * gender. One inflated view is reused for every item icon, so each render sets its scale, avatar,
 * frame, reaction badge and point colour before turning it into a bitmap. Markers first appear
 * with the anonymous avatar; the real avatar is then loaded and the icon redrawn, and an unread
 * bump is reported to the listener when its marker is rendered. update changes the selection,
 * moves the marker to the item's current coordinate and redraws it, with or without animation.
 */
package com.veldator.android.ui.main.pages.map;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.DrawableRes;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.veldator.android.App;
import com.veldator.android.R;
import com.veldator.android.manager.Media;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.User;

import java.util.LinkedList;
import java.util.List;

class BumpClusterRenderer extends DefaultClusterRenderer<BumpClusterItem> {

    /**
     * colorM and colorF colour the cluster badge, while the circle colours fill the selected
     * item's point.
     */
    private final int colorM, colorCircleM;
    private final int colorF, colorCircleF;
    /**
     * The point colours used when a bump has a smash reaction or another reaction type.
     */
    private final int colorCircleSmash, colorCircleVeldaTor;

    /**
     * Told about each unread bump whose single marker is rendered.
     */
    private final Listener listener;

    /**
     * The shared oval behind the point. renderBump recolours it only for the selected item, so
     * otherwise it keeps the colour last set.
     */
    private final GradientDrawable drawablePoint = new GradientDrawable();

    private final IconGenerator generatorItem;
    private final View generatorItemView, generatorItemFrame, generatorItemPoint;
    private final ImageView generatorItemAvatar;
    private final ImageView generatorItemReaction;

    private final IconGenerator generatorCluster;
    private final ClusterTextView generatorClusterText;

    /**
     * The item drawn full size, or null; it is compared by reference in scale and renderBump.
     */
    private BumpClusterItem selected;

    private final AvatarRenderer avatarRendererPlaceholder = new AvatarRenderer() {

        @Override
        public void onAvatarRender(ImageView imageView) {

            imageView.setImageResource(R.drawable.anonymous);
        }

    };

    /**
     * Holds each pending avatar load target until it finishes, because Picasso keeps only a weak
     * reference to targets.
     */
    private final List<Target> targets = new LinkedList<>();

    interface Listener {

        void onBumpRead(Bump bump);
    }

    @SuppressLint("InflateParams")
    BumpClusterRenderer(Context context, GoogleMap map, ClusterManager<BumpClusterItem> clusterManager, Listener listener) {

        super(context, map, clusterManager);

        this.listener = listener;

        Resources resources = context.getResources();

        colorM = ResourcesCompat.getColor(resources, R.color.cluster_male, null);
        colorF = ResourcesCompat.getColor(resources, R.color.cluster_female, null);

        colorCircleM = ResourcesCompat.getColor(resources, R.color.male, null);
        colorCircleF = ResourcesCompat.getColor(resources, R.color.female, null);

        colorCircleSmash = ResourcesCompat.getColor(resources, R.color.smash, null);
        colorCircleVeldaTor = ResourcesCompat.getColor(resources, R.color.super_smash, null);

        drawablePoint.setShape(GradientDrawable.OVAL);

        generatorItem = new IconGenerator(context);

        generatorItemView = LayoutInflater.from(context).inflate(R.layout.map_item_bump, null);
        generatorItemFrame = generatorItemView.findViewById(R.id.map_item_bump_frame);
        generatorItemAvatar = generatorItemView.findViewById(R.id.map_item_bump_avatar);
        generatorItemReaction = generatorItemView.findViewById(R.id.map_item_bump_reaction);

        generatorItemPoint = generatorItemView.findViewById(R.id.map_item_bump_point);
        generatorItemPoint.setBackgroundDrawable(drawablePoint);

        // Sets the pivot to bottom centre, so the 0.67 scale keeps the icon's bottom in place; for
        // example, a 60 px wide item pivots at x 30.
        generatorItemView.setPivotX(resources.getDimensionPixelOffset(R.dimen.map_item_bump_width)/2);
        generatorItemView.setPivotY(resources.getDimensionPixelOffset(R.dimen.map_item_bump_height));

        generatorItem.setContentView(generatorItemView);
        generatorItem.setBackground(null);

        generatorCluster = new IconGenerator(context);

        View viewCluster = LayoutInflater.from(context).inflate(R.layout.map_item_cluster, null);

        generatorClusterText = viewCluster.findViewById(R.id.map_item_cluster_text);

        generatorCluster.setContentView(viewCluster);
        generatorCluster.setBackground(null);

        // Matches shouldRenderAsCluster, so any two or more items form a badge.
        setMinClusterSize(2);
    }

    /**
     * Only records the selection; nothing is redrawn until a later render reads it.
     */
    void setAsSelected(BumpClusterItem bumpClusterItem){

        selected = bumpClusterItem;
    }

    /**
     * This runs before the marker exists, so the icon shows the anonymous avatar. The z-index of 1
     * keeps single bumps below clusters at 2 and the selected item at 3.
     */
    @Override
    protected void onBeforeClusterItemRendered(BumpClusterItem bumpClusterItem, MarkerOptions markerOptions) {

        float scale = scale(bumpClusterItem);

        generatorItemView.setScaleX(scale);
        generatorItemView.setScaleY(scale);
        generatorItemAvatar.setImageResource(R.drawable.anonymous);

        markerOptions.icon(renderBump(bumpClusterItem));
        markerOptions.zIndex(1.0f);

    }

    /**
     * Redraws a marker after its avatar loads, setting only the size from scale() and not the
     * point.
     */
    private void renderMarker(BumpClusterItem bumpClusterItem, Marker marker, AvatarRenderer avatarRenderer) {

        float scale = scale(bumpClusterItem);

        generatorItemView.setScaleX(scale);
        generatorItemView.setScaleY(scale);

        //noinspection ConstantConditions
        avatarRenderer.onAvatarRender(generatorItemAvatar);

        try {

            marker.setIcon(renderBump(bumpClusterItem));
        }
        catch (IllegalStateException ignored) { }

    }

    /**
     * An unread bump is reported each time its single marker is rendered while isRead is false.
     * The item then gets its avatar loaded, or the placeholder drawn at once; if a load fails, the
     * first icon stays.
     */
    @Override
    protected void onClusterItemRendered(final BumpClusterItem bumpClusterItem, final Marker marker) {

        if (!bumpClusterItem.getBump().isRead()) { listener.onBumpRead(bumpClusterItem.getBump()); }

        if (bumpClusterItem.user.hasAvatars()) {

            final Target target = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    renderMarker(bumpClusterItem, marker, new AvatarRenderer() {

                        @Override
                        public void onAvatarRender(ImageView imageView) {

                            imageView.setImageBitmap(bitmap);
                        }

                    });

                    targets.remove(this);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                    targets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }

            };

            // The target is added before the load starts, so its callback can remove it even if it
            // runs straight away.
            targets.add(target);
            App.media.load(bumpClusterItem.user, Media.Type.tiny, target, App.media.circle());
        }
        else {

            renderMarker(bumpClusterItem, marker, avatarRendererPlaceholder);
        }

    }

    /**
     * Returns 1.0 for the selected item and 0.67 for all others.
     */
    private float scale(BumpClusterItem bumpClusterItem) {

        if (bumpClusterItem == selected) {

            return 1.0f;
        } else {

            return 0.67f;
        }
    }

    /**
     * A smash reaction gives the smash colour, and any other reaction type gives the super smash
     * colour. With no reaction, gender F gives the female colour and any other gender gives the
     * male colour. renderBump uses this for the selected point.
     */
    int colorCircle(BumpClusterItem bumpClusterItem) {

        Reaction reaction = bumpClusterItem.getReaction();

        if (reaction != null) {

            if (reaction.type == Reaction.Type.smash) {

                return colorCircleSmash;
            } else {

                return colorCircleVeldaTor;
            }

        } else {

            if (bumpClusterItem.user.gender == User.Gender.F) {

                return colorCircleF;
            } else {

                return colorCircleM;
            }
        }
    }

    /**
     * Makes the same choice as colorCircle but returns a 48 dp drawable; it is package visible.
     */
    @DrawableRes
    int preview(BumpClusterItem bumpClusterItem) {

        Reaction reaction = bumpClusterItem.getReaction();

        if (reaction != null) {

            if (reaction.type == Reaction.Type.smash) {

                return R.drawable.smash_48dp;
            } else {

                return R.drawable.super_smash_48dp;
            }

        } else {

            if (bumpClusterItem.user.gender == User.Gender.F) {

                return R.drawable.female_48dp;
            } else {

                return R.drawable.male_48dp;
            }
        }
    }

    /**
     * Applies a selection change. When animated, the size moves between 0.67 and 1.0 and the point
     * between 0 and 1 over 250 ms, and the icon is rebuilt on every frame. Otherwise the end state
     * is drawn once. Selected markers go to z-index 3, and unselected ones to 1.
     */
    private void renderMarker(final BumpClusterItem bumpClusterItem, final Marker marker, final boolean selected, boolean animated, final AvatarRenderer avatarRenderer) {

        if (animated) {

            final ValueAnimator animator;

            if (selected) {

                marker.setZIndex(3.0f);
                animator = ValueAnimator.ofFloat(0.67f, 1.0f);
            } else {

                marker.setZIndex(1.0f);
                animator = ValueAnimator.ofFloat(1.0f, 0.67f);
            }

            animator.setDuration(250);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // For example, at fraction 0.25 when selecting, the scale is 0.7525 and the
                    // point is 0.25; when deselecting, the scale is 0.9175 and the point is 0.75.
                    float scale = (float) animation.getAnimatedValue();
                    float opacity = animation.getAnimatedFraction();
                    if (!selected) { opacity = 1.0f-opacity; }

                    // Every frame sets all of the shared view's state, because other renders may
                    // change it between frames.
                    generatorItemView.setScaleX(scale);
                    generatorItemView.setScaleY(scale);
                    generatorItemPoint.setScaleX(opacity);
                    generatorItemPoint.setScaleY(opacity);

                    //noinspection ConstantConditions
                    avatarRenderer.onAvatarRender(generatorItemAvatar);
                    // A frame may come after re-clustering removed the marker.
                    try {

                        marker.setIcon(renderBump(bumpClusterItem));
                    }
                    catch (IllegalStateException ignored) { }
                }

            });
            animator.start();
        } else {

            float scaleX, scaleY, pointScale;

            if (selected) {

                marker.setZIndex(3.0f);
                scaleX = scaleY = 1.0f;
                pointScale = 1.0f;
            } else {

                marker.setZIndex(1.0f);
                scaleX = scaleY = 0.67f;
                pointScale = 0.0f;
            }

            generatorItemView.setScaleX(scaleX);
            generatorItemView.setScaleY(scaleY);
            generatorItemPoint.setScaleX(pointScale);
            generatorItemPoint.setScaleY(pointScale);

            //noinspection ConstantConditions
            avatarRenderer.onAvatarRender(generatorItemAvatar);
            // The avatar may load after re-clustering removed the marker.
            try {

                marker.setIcon(renderBump(bumpClusterItem));
            }
            catch (IllegalStateException ignored) { }
        }

    }

    /**
     * Records the new selection before drawing, because scale and renderBump read it; deselecting
     * an item that is not selected leaves the selection as it is. The avatar is requested again on
     * every call, and the method returns the marker found for the item.
     */
    Marker update(final BumpClusterItem bumpClusterItem, final boolean selected, final boolean animated) {

        if (selected) {

            this.selected = bumpClusterItem;
        } else if (bumpClusterItem == this.selected) {

            this.selected = null;
        }

        final Marker marker = getMarker(bumpClusterItem);
        // Moves the marker to the item's current coordinate, so a coordinate set on the item
        // appears here without re-clustering.
        marker.setPosition(bumpClusterItem.getPosition());

        if (bumpClusterItem.user.hasAvatars()) {

            final Target target = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    renderMarker(bumpClusterItem, marker, selected, animated, new AvatarRenderer() {

                        @Override
                        public void onAvatarRender(ImageView imageView) {

                            imageView.setImageBitmap(bitmap);
                        }

                    });

                    targets.remove(this);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {

                    targets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }

            };

            targets.add(target);
            App.media.load(bumpClusterItem.user, Media.Type.tiny, target, App.media.circle());
        } else {

            renderMarker(bumpClusterItem, marker, selected, animated, avatarRendererPlaceholder);
        }

        return marker;
    }

    /**
     * Sets the frame and reaction badge on the shared view, then makes the bitmap. With a
     * reaction, this picks the smash or super smash frame and a 12 dp icon. Without one, the frame
     * follows gender: M gets the male frame, and any other gender, including none, gets the female
     * frame.
     */
    private BitmapDescriptor renderBump(BumpClusterItem bumpClusterItem) {

        int frame, reaction;
        Reaction bumpReaction = bumpClusterItem.getReaction();

        if (bumpReaction != null) {

            if (bumpReaction.type == Reaction.Type.smash) {

                frame = R.drawable.map_frame_bump_smash;
                reaction = R.drawable.smash_12dp;
            } else {

                frame = R.drawable.map_frame_bump_super_smash;
                reaction = R.drawable.super_smash_12dp;
            }

        } else {

            if (bumpClusterItem.user.gender == User.Gender.M) {

                frame = R.drawable.map_frame_bump_m;
            } else {

                frame = R.drawable.map_frame_bump_f;
            }

            reaction = 0;
        }

        generatorItemFrame.setBackgroundResource(frame);

        // Android resource ids are never 0, so reaction 0 marks that there is no reaction and the
        // badge is removed from the layout.
        if (reaction == 0) {

            generatorItemReaction.setVisibility(View.GONE);
        } else  {

            generatorItemReaction.setVisibility(View.VISIBLE);
            generatorItemReaction.setImageResource(reaction);
        }

        // Only the selected item's point is visible at full scale, so only it sets the point
        // colour.
        if (bumpClusterItem == selected) {

            drawablePoint.setColor(colorCircle(bumpClusterItem));
        }

        return BitmapDescriptorFactory.fromBitmap(generatorItem.makeIcon());
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<BumpClusterItem> cluster) {

        return (cluster.getSize() > 1);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<BumpClusterItem> cluster, MarkerOptions markerOptions) {

        // Counts males to split the badge. For example, a cluster of 4 with 3 males goes to the
        // mixed branch, while a cluster of 4 with 0 males is all female.
        int size = cluster.getSize();
        int numberOfMales = 0;

        for (BumpClusterItem bumpClusterItem : cluster.getItems()) {

            if (bumpClusterItem.user.gender == User.Gender.M) {

                numberOfMales ++;
            }
        }

        // The badge view is shared by all clusters, so the parts from the previous cluster are
        // cleared first.
        generatorClusterText.clearParts();

        if (numberOfMales == size) {

            generatorClusterText.addPart(1.0f, colorM);
            generatorClusterText.setTextColor(colorM);
        }
        else if (numberOfMales == 0) {

            generatorClusterText.addPart(1.0f, colorF);
            generatorClusterText.setTextColor(colorF);
        } else {

            // The cast comes before the division, so 3 of 4 gives 0.75 rather than integer 0. The
            // badge is then 0.25 female colour and 0.75 male colour, and the text is male because
            // 0.75 is not below 0.5. At exactly half, the text also takes the male colour.
            float male = (float) numberOfMales/size;
            generatorClusterText.addPart(1.0f - male, colorF);
            generatorClusterText.addPart(male, colorM);
            generatorClusterText.setTextColor(male < 0.5 ? colorF : colorM);
        }

        generatorClusterText.setText(String.valueOf(size));

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(generatorCluster.makeIcon()));
        markerOptions.zIndex(2.0f);
        // The round badge is anchored at its centre, while item icons keep the default
        // bottom-centre anchor.
        markerOptions.anchor(0.5f, 0.5f);
    }

    /**
     * Lets the same render code fill the avatar from either a loaded bitmap or the placeholder.
     */
    private interface AvatarRenderer {

        /**
         * Render the given image view accordingly
         */
        void onAvatarRender(ImageView imageView);
    }

}
