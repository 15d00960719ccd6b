/*
 * Inflates the account layout and finds its back image once, so the activity can set the root as
 * its content and use imgBack without doing its own lookup.
 */
package com.talmetra.driver.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.talmetra.driver.R;

// View binding of layout activity_user_information, written by hand as Android's build would make it.
public final class ActivityUserInformationBinding {
    private final View rootView;
    public final ImageView imgBack;

    private ActivityUserInformationBinding(View rootView) {
        this.rootView = rootView;
        this.imgBack = rootView.findViewById(R.id.img_back);
    }

    public static ActivityUserInformationBinding inflate(LayoutInflater inflater) {
        // Inflating with a null parent and false leaves the root unattached, and layout params
        // from the XML root are not applied until something adds the root to a parent.
        return new ActivityUserInformationBinding(inflater.inflate(R.layout.activity_user_information, null, false));
    }

    public View getRoot() {
        return rootView;
    }
}
