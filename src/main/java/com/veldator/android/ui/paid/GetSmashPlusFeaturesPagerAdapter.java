/*
 * Supplies the feature pages for the subscription screen's ViewPager from a fixed, ordered array
 * of five features. It inflates one page per position, showing that feature's icon, name and
 * description. The array order defines the page indices, and position() maps a feature back to its
 * index for callers that open the screen at a given feature.
 */
package com.veldator.android.ui.paid;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.veldator.android.R;
import com.veldator.android.model.SmashPlusFeature;

class GetSmashPlusFeaturesPagerAdapter extends PagerAdapter {
    /**
     * Order here is the page order; changing it shifts every index that position() returns.
     */
    private static final SmashPlusFeature[] FEATURES = new SmashPlusFeature[]{SmashPlusFeature.VISIBILITY, SmashPlusFeature.BOOSTS, SmashPlusFeature.SUPER_SMASHES, SmashPlusFeature.UNDO, SmashPlusFeature.YOUR_INFO};

    static int position(SmashPlusFeature feature) {
        for (int i = 0; i < FEATURES.length; i++) {
            if (feature == FEATURES[i]) {
                return i;
            }
        }
        // Features absent from the array fall back to the first page; for example, BOOSTS gives 1
        // and null gives 0.
        return 0;
    }

    private final LayoutInflater inflater;

    GetSmashPlusFeaturesPagerAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public int getCount() {
        return FEATURES.length;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        SmashPlusFeature feature = FEATURES[position];
        View layout = inflater.inflate(R.layout.pager_item_get_smash_plus_feature, container, false);
        ImageView imageView = layout.findViewById(R.id.pagerItemGetSmashPlusFeatureImage);
        imageView.setImageResource(feature.icon);
        TextView title = layout.findViewById(R.id.pagerItemGetSmashPlusFeatureTitle);
        title.setText(feature.name);
        TextView description = layout.findViewById(R.id.pagerItemGetSmashPlusFeatureDescription);
        description.setText(feature.description);
        // The page must be added to the container here; the returned view is the key that
        // isViewFromObject and destroyItem compare against.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the view returned by instantiateItem, so it can be cast and removed.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
