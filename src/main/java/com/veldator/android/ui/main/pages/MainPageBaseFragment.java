/*
 * Base for the main screen's pages. It keeps the attached context as a Host between onAttach and
 * onDetach, and tracks whether this page is the one on show by mirroring menu visibility. Each
 * time visibility turns on it calls onActive, which subclasses override. host() returns null
 * outside the attached period.
 */
package com.veldator.android.ui.main.pages;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.veldator.android.ui.BaseFragment;

@SuppressWarnings("WeakerAccess")
public class MainPageBaseFragment extends BaseFragment {

    public interface Host {
        void onPageReady(int position, MainPageBaseFragment fragment);

        boolean isGenderAbilitiesDone();

        void onMapStatusBarColorChanged(int color);

        void boost();
        void undo();
    }

    private boolean isActive;

    private Host host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the context does not implement Host.
        host = (Host) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Seeds the flag from the current menu visibility without calling onActive.
        isActive = isMenuVisible();
    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        // Hiding only clears the flag. onActive runs on every switch to visible, not just the
        // first.
        isActive = isVisible;
        if(isActive) {
            onActive();
        }
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    protected boolean isActive() {
        return isActive;
    }

    protected final Host host() {
        return host;
    }

    protected void onActive() {
    }
}
