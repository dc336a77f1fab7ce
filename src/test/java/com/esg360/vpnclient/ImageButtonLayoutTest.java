/*
 * Inflates each listed layout into a plain FrameLayout of a bare activity and makes the listed
 * views and their ancestors visible. It then lays the tree out at 480x800 and checks each listed
 * view against its sibling word.
 */
package com.esg360.vpnclient;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The image buttons (an ImageView under its word in a FrameLayout) are as large as their word on a 480×800 phone. */
@RunWith(RobolectricTestRunner.class)
public class ImageButtonLayoutTest {

    @Test
    public void eachImageButtonCoversItsWord() {
        // Each row is a layout resource followed by one or more view ids in it; only index 0 is
        // inflated, and indexes 1 and up are checked.
        int[][] buttons = {
                {R.layout.activity_vpnaddr, R.id.btn_select, R.id.img_menu, R.id.qrcode_image},
                {R.layout.activity_login, R.id.pass_eye, R.id.login_sendsms_Button},
                {R.layout.setting_update_password, R.id.img_save},
                {R.layout.service_list_page, R.id.search_img},
                {R.layout.frag_home, R.id.av_slid_up_img},
                {R.layout.activity_local_app_choice, R.id.img_title_right},
                {R.layout.activity_app_detail, R.id.img_return},
                {R.layout.listview_item_list, R.id.img_return},
                {R.layout.activity_applycert, R.id.applycert_return_button},
                {R.layout.activity_connective, R.id.dimension_back},
                {R.layout.activity_diagnosis, R.id.dimension_back},
                {R.layout.activity_network_tools, R.id.img_back},
        };
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int[] screen : buttons) {
            FrameLayout root = new FrameLayout(activity);
            LayoutInflater.from(activity).inflate(screen[0], root);
            for (int i = 1; i < screen.length; i++) // as its screen shows it (the SMS code row starts hidden)
                for (View v = root.findViewById(screen[i]); v != root; v = (View) v.getParent()) v.setVisibility(View.VISIBLE);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            for (int i = 1; i < screen.length; i++) {
                View button = root.findViewById(screen[i]);
                // Child 1 of the button's parent is taken as the word, so the image must be the
                // parent's first child and the text its second.
                View word = ((ViewGroup) button.getParent()).getChildAt(1);
                String name = activity.getResources().getResourceEntryName(screen[i]);
                // The resource entry name, e.g. pass_eye, is the failure message, so a failing
                // assert names the button.
                assertTrue(name, word.getWidth() > 0 && word.getHeight() > 0);
                assertTrue(name, button.getWidth() >= word.getWidth() && button.getHeight() >= word.getHeight());
            }
        }
    }
}
