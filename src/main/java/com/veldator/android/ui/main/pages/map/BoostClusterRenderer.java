/*
 * Draws boost items on a map through the clustering library. A single item becomes an avatar icon
 * with a coloured point, and a group of two or more becomes a count badge. Each item icon comes
 * from one shared inflated view, which is scaled, given an avatar and turned into a bitmap, so
 * every render path must set all of that view's state before making the icon. The library first
 * places a marker with a placeholder avatar; the user's avatar is then loaded through the app's
 * media manager, and the icon is redrawn when it arrives. update moves the selection between
 * items, drawing the selected one full size above the others, with or without animation.
 */
package com.veldator.android.ui.main.pages.map;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

import java.util.LinkedList;
import java.util.List;

class BoostClusterRenderer extends DefaultClusterRenderer<BoostClusterItem> {

    /**
     * The boost colour, used to fill the point shown under the selected item; it is package
     * visible.
     */
    final int colorCircle;

    private final IconGenerator generatorItem;
    /**
     * A single view tree serves every item icon. Whichever render ran last leaves its scale and
     * avatar in place, so each render sets them again before calling makeIcon.
     */
    private final View generatorItemView, generatorItemPoint;
    private final ImageView generatorItemAvatar;

    private final IconGenerator generatorCluster;
    /**
     * The badge view inside the cluster icon, whose text is set to the item count before each
     * cluster render.
     */
    private final ClusterTextView generatorClusterText;

    /**
     * The one item drawn full size with its point, or null when nothing is selected; render paths
     * compare against it by reference.
     */
    private BoostClusterItem selected;

    /**
     * Used for users without avatars, and so that the same render path serves both loaded and
     * placeholder avatars.
     */
    private final AvatarRenderer avatarRendererPlaceholder = new AvatarRenderer() {

        @Override
        public void onAvatarRender(ImageView imageView) {

            imageView.setImageResource(R.drawable.anonymous);
        }

    };

    /**
     * Picasso keeps only a weak reference to a Target, so each pending load's target is held here
     * until it succeeds or fails; without this, a target could be collected before its bitmap
     * arrives.
     */
    private final List<Target> targets = new LinkedList<>();

    @SuppressLint("InflateParams")
    BoostClusterRenderer(Context context, GoogleMap map, ClusterManager<BoostClusterItem> clusterManager) {

        super(context, map, clusterManager);

        Resources resources = context.getResources();

        final int colorText = ResourcesCompat.getColor(resources, R.color.cluster_text, null);
        colorCircle = ResourcesCompat.getColor(resources, R.color.boost, null);

        GradientDrawable drawablePoint = new GradientDrawable();
        drawablePoint.setShape(GradientDrawable.OVAL);
        drawablePoint.setColor(colorCircle);

        generatorItem = new IconGenerator(context);

        generatorItemView = LayoutInflater.from(context).inflate(R.layout.map_item_boost, null);
        generatorItemAvatar = generatorItemView.findViewById(R.id.map_item_boost_avatar);

        generatorItemPoint = generatorItemView.findViewById(R.id.map_item_boost_point);
        generatorItemPoint.setBackgroundDrawable(drawablePoint);

        // Sets the pivot to bottom centre, so scaling down to 0.67 shrinks the icon towards its
        // point rather than its middle. For example, a 60 px wide item pivots at x 30, by integer
        // division.
        generatorItemView.setPivotX(resources.getDimensionPixelOffset(R.dimen.map_item_boost_width)/2);
        generatorItemView.setPivotY(resources.getDimensionPixelOffset(R.dimen.map_item_boost_height));

        generatorItem.setContentView(generatorItemView);
        // With a null background, only the inflated layout appears in the generated bitmap.
        generatorItem.setBackground(null);

        generatorCluster = new IconGenerator(context);

        View viewCluster = LayoutInflater.from(context).inflate(R.layout.map_item_cluster, null);

        generatorClusterText = viewCluster.findViewById(R.id.map_item_cluster_text);
        generatorClusterText.setTextColor(colorText);
        // The badge gets a single part that covers the whole fraction in the text colour, since
        // boost clusters are not split by gender.
        generatorClusterText.addPart(1.0f, colorText);

        generatorCluster.setContentView(viewCluster);
        generatorCluster.setBackground(null);

        // Together with shouldRenderAsCluster, this draws any two or more items as one badge.
        setMinClusterSize(2);
    }

    /**
     * This runs before the marker exists, so the icon uses the anonymous avatar, which
     * onClusterItemRendered later replaces. An unselected item is drawn at 0.67 of full size with
     * its point scaled to zero, which hides it.
     */
    @Override
    protected void onBeforeClusterItemRendered(BoostClusterItem boostClusterItem, MarkerOptions markerOptions) {

        float scaleX, scaleY, pointScale;

        if (boostClusterItem == selected) {

            scaleX = scaleY = 1.0f;
            pointScale = 1.0f;
        } else {

            scaleX = scaleY = 0.67f;
            pointScale = 0.0f;
        }

        generatorItemView.setScaleX(scaleX);
        generatorItemView.setScaleY(scaleY);
        generatorItemPoint.setScaleX(pointScale);
        generatorItemPoint.setScaleY(pointScale);
        generatorItemAvatar.setImageResource(R.drawable.anonymous);

        markerOptions.icon(renderBoost());
        markerOptions.zIndex(2.0f);

    }

    /**
     * Redraws an existing marker with the given avatar, using the same selected and unselected
     * sizes as the first render. It is called from avatar load callbacks.
     */
    private void renderMarker(BoostClusterItem boostClusterItem, Marker marker, AvatarRenderer avatarRenderer) {

        float scaleX, scaleY, pointScale;

        if (boostClusterItem == selected) {

            scaleX = scaleY = 1.0f;
            pointScale = 1.0f;
        } else {

            scaleX = scaleY = 0.67f;
            pointScale = 0.0f;
        }

        generatorItemView.setScaleX(scaleX);
        generatorItemView.setScaleY(scaleY);
        generatorItemPoint.setScaleX(pointScale);
        generatorItemPoint.setScaleY(pointScale);

        //noinspection ConstantConditions
        avatarRenderer.onAvatarRender(generatorItemAvatar);

        try {

            marker.setIcon(renderBoost());
        }
        catch (IllegalStateException ignored) { }

    }

    /**
     * Once the marker is on the map, this either starts an avatar load that redraws the marker on
     * success, or redraws it at once with the placeholder. If the load fails, the placeholder icon
     * from the first render stays.
     */
    @Override
    protected void onClusterItemRendered(final BoostClusterItem boostClusterItem, final Marker marker) {

        if (boostClusterItem.user.hasAvatars()) {

            final Target target = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    renderMarker(boostClusterItem, marker, new AvatarRenderer() {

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

            // The target is added before the load starts, so the callback that removes it can find
            // it even if it runs straight away.
            targets.add(target);
            App.media.load(boostClusterItem.user, Media.Type.tiny, target, App.media.circle());
        }
        else {

            renderMarker(boostClusterItem, marker, avatarRendererPlaceholder);
        }

    }

    /**
     * Applies a selection change to a marker. When animated, the item scales between 0.67 and 1.0
     * over 250 ms while its point grows from 0 to 1 or shrinks back, and the icon is rebuilt on
     * every frame. Otherwise the end state is drawn once. Selecting raises the z-index to 3 so the
     * item draws above other items and clusters.
     */
    private void renderMarker(final Marker marker, final AvatarRenderer avatarRenderer, boolean animated, final boolean selected) {


        if (animated) {

            final ValueAnimator animator;

            if (selected) {

                marker.setZIndex(3.0f);
                animator = ValueAnimator.ofFloat(0.67f, 1.0f);
            } else {

                marker.setZIndex(2.0f);
                animator = ValueAnimator.ofFloat(1.0f, 0.67f);
            }

            animator.setDuration(250);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {

                    // For example, at fraction 0.5 the scale is 0.835 in either direction. The
                    // point scale is also 0.5, because when deselecting it is 1 minus the
                    // fraction.
                    float scale = (float) animation.getAnimatedValue();
                    float opacity = animation.getAnimatedFraction();
                    if (!selected) { opacity = 1.0f-opacity; }

                    // Every frame sets the shared view's full state, because another marker's
                    // render may have changed it since the last frame.
                    generatorItemView.setScaleX(scale);
                    generatorItemView.setScaleY(scale);
                    generatorItemPoint.setScaleX(opacity);
                    generatorItemPoint.setScaleY(opacity);

                    //noinspection ConstantConditions
                    avatarRenderer.onAvatarRender(generatorItemAvatar);
                    // A frame may come after re-clustering removed the marker.
                    try {

                        marker.setIcon(renderBoost());
                    }
                    catch (IllegalStateException ignored) { }
                }

            });
            animator.start();
        } else {

            float scaleX, scaleY, pointScale;

            if (selected) {

                scaleX = scaleY = 1.0f;
                pointScale = 1.0f;
                marker.setZIndex(3.0f);
            } else {

                scaleX = scaleY = 0.67f;
                pointScale = 0.0f;
                marker.setZIndex(1.0f);
            }

            generatorItemView.setScaleX(scaleX);
            generatorItemView.setScaleY(scaleY);
            generatorItemPoint.setScaleX(pointScale);
            generatorItemPoint.setScaleY(pointScale);

            //noinspection ConstantConditions
            avatarRenderer.onAvatarRender(generatorItemAvatar);
            // The avatar may load after re-clustering removed the marker.
            try {

                marker.setIcon(renderBoost());
            }
            catch (IllegalStateException ignored) { }
        }

    }

    /**
     * Records the new selection before drawing, since the render paths read it. Deselecting an
     * item that is not the current selection leaves the selection as it is. The avatar is
     * requested again on every call, and the method returns the marker that getMarker finds for
     * the item.
     */
    Marker update(final BoostClusterItem boostClusterItem, final boolean selected, final boolean animated) {

        if (selected) {

            this.selected = boostClusterItem;
        } else if (boostClusterItem == this.selected) {

            this.selected = null;
        }

        final Marker marker = getMarker(boostClusterItem);

        if (boostClusterItem.user.hasAvatars()) {

            final Target target = new Target() {

                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                    renderMarker(marker, new AvatarRenderer() {

                        @Override
                        public void onAvatarRender(ImageView imageView) {

                            imageView.setImageBitmap(bitmap);
                        }

                    }, animated, selected);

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
            App.media.load(boostClusterItem.user, Media.Type.tiny, target, App.media.circle());
        } else {

            renderMarker(marker, avatarRendererPlaceholder, animated, selected);
        }

        return marker;
    }

    /**
     * makeIcon lays out and draws the shared item view as it stands at that moment, so callers set
     * the scale and avatar first.
     */
    private BitmapDescriptor renderBoost() {

        return BitmapDescriptorFactory.fromBitmap(generatorItem.makeIcon());
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<BoostClusterItem> cluster) {

        // Two or more items make a cluster, which matches setMinClusterSize(2).
        return (cluster.getSize() > 1);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<BoostClusterItem> cluster, MarkerOptions markerOptions) {

        generatorClusterText.setText(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(generatorCluster.makeIcon()));
        // The round badge is anchored at its centre. Item icons keep the default bottom-centre
        // anchor, which matches their bottom pivot.
        markerOptions.anchor(0.5f, 0.5f);
        markerOptions.zIndex(2.0f);
    }

    /**
     * Lets one render path fill the avatar either from a loaded bitmap or from the placeholder.
     */
    private interface AvatarRenderer {

        /**
         * Render the given image view accordingly
         */
        void onAvatarRender(ImageView imageView);
    }

}
