/*
 * Shows a four-page welcome tour in a ViewPager built from parallel resource arrays, with a row of
 * four indicator dots whose current one is enlarged. While swiping, the pager background and the
 * status bar are tinted with a blend of the two neighbouring pages' colours. Login asks the parent
 * StartDialogFragment to show the server fragment. Sign-up prepares the registration controller
 * and opens RegistrationActivity, and a successful result carrying a login stores it and sends
 * CiSkip. The tour's status bar colour is saved in onStop, where the default is restored, and is
 * put back in onStart.
 */
package com.belmedex.client.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.belmedex.client.Command;
import com.belmedex.client.CommandDispatcher;
import com.belmedex.client.R;
import com.belmedex.client.Settings;
import com.belmedex.client.VCampaignTrackingReceiver;
import com.belmedex.client.activities.RegistrationActivity;
import com.belmedex.client.controllers.GClientRegistrationController;
import com.belmedex.client.utils.Utils;
import com.belmedex.client.utils.cache.Android;

import java.util.ArrayList;

/**
 * welcome tour fragment with login and sign up buttons
 */
public class StartDialogWelcomeFragment extends Fragment {
    /**
     * Parallel arrays indexed by page position. getCount uses sImages.length and the others are
     * read at the same index, so all four must stay the same length.
     */
    static int[] sImages = new int[]{R.drawable.tour_logo_0, R.drawable.tour_logo_1, R.drawable.tour_logo_2, R.drawable.tour_logo_3};
    static int[] sTitles = new int[]{R.string.tour_title_0, R.string.tour_title_1, R.string.tour_title_2, R.string.tour_title_3};
    static int[] sMessages = new int[]{R.string.tour_message_0, R.string.tour_message_1, R.string.tour_message_2, R.string.tour_message_3};
    static int[] sColors = new int[]{R.color.tour_color_0, R.color.tour_color_1, R.color.tour_color_2, R.color.tour_color_3};

    /**
     * Linear blend per channel, with ratio weighting color1. For ratio 0.25 and reds 200 and 100:
     * 200*0.25 + 100*0.75 = 125. The int cast truncates, and Color.rgb makes the result opaque.
     */
    private static int blendsColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        final float r = Color.red(color1) * ratio + Color.red(color2) * inverseRatio;
        final float g = Color.green(color1) * ratio + Color.green(color2) * inverseRatio;
        final float b = Color.blue(color1) * ratio + Color.blue(color2) * inverseRatio;
        return Color.rgb((int) r, (int) g, (int) b);
    }

    class TourAdapter extends FragmentPagerAdapter {
        TourAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getString resolves against the enclosing fragment's resources.
            return TourItemFragment.newInstance(sImages[position], getString(sTitles[position]), getString(sMessages[position]));
        }

        @Override
        public int getCount() {
            return sImages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }
    }

    private ViewPager mViewPager;
    private ArrayList<View> mViewPages;
    /**
     * Zero means no colour has been saved, and onStart then skips restoring it.
     */
    int mLastColor = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_startdialog_welcome, container, false);

        view.findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // show login
                if (getParentFragment() instanceof StartDialogFragment) {
                    ((StartDialogFragment)getParentFragment()).showServerFragment();
                }
            }
        });
        view.findViewById(R.id.signup_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GClientRegistrationController.getInstance(null).free();
                String cv = Settings.getInstance().getString("phone_cv", "");
                // A cookie built from the saved "phone_cv" is attached only if that value passes
                // Utils.checkString, the controller has a model and the model has no cookie yet,
                // so an existing cookie is never overwritten.
                if (Utils.checkString(cv)
                        && GClientRegistrationController.getInstance(VCampaignTrackingReceiver.retrieveReferralParams(getContext())).getModel() != null
                        && GClientRegistrationController.getInstance(null).getModel().cookie == null) {
                    ArrayList<String> cookie = new ArrayList<>();
                    cookie.add(cv);
                    GClientRegistrationController.getInstance(null).getModel().cookie = cookie;
                }
                // Request code 1 is what onActivityResult checks for a finished registration.
                startActivityForResult(new Intent(getActivity(), RegistrationActivity.class), 1);
            }
        });

        // Dots are added in page order, so a dot's index in the list equals the page position that
        // setViewSelected receives.
        mViewPages = new ArrayList<>();
        mViewPages.add(view.findViewById(R.id.view_page0));
        mViewPages.add(view.findViewById(R.id.view_page1));
        mViewPages.add(view.findViewById(R.id.view_page2));
        mViewPages.add(view.findViewById(R.id.view_page3));
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new TourAdapter(getChildFragmentManager()));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                try {
                    // ViewPager reports positionOffset from 0 to 1 toward the next page. At
                    // position 1 with offset 0.5 the colour is halfway between colours 1 and 2.
                    // The last page has no next colour and keeps its own. Any exception is printed
                    // and that frame's update is skipped.
                    int blendColor = ContextCompat.getColor(getContext(), sColors[position]);
                    int nextIndex = position + 1;
                    if (nextIndex < sColors.length) {
                        int nextColor = ContextCompat.getColor(getContext(), sColors[nextIndex]);
                        blendColor = blendsColors(nextColor, blendColor, positionOffset);
                    }
                    mViewPager.setBackgroundColor(blendColor);

                    setStatusbarColor(blendColor);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageSelected(int position) {
                setViewSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Marks the first dot, since ViewPager does not call onPageSelected for the initial page.
        setViewSelected(0);
        return view;
    }

    private void setStatusbarColor(int color) {
        // Status bar colour can only be set from Lollipop on; on older versions this does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(color);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs RESULT_OK, request code 1, non-null data and a login that passes
        // Utils.checkString.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null && Utils.checkString(data.getStringExtra("registration_login"))) {
            Settings.getInstance().setRegistrationVid(data.getStringExtra("registration_login"));
            Command.VStartDialogCommand c = new Command.VStartDialogCommand(Command.CommandId.CiSkip);
            CommandDispatcher.getInstance().sendCommand(c);
        }
    }

    private void setViewSelected(int i) {
        for (View v : mViewPages) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The selected dot is 10dp with no margins. The others are 6dp with 3dp on each side,
            // which makes a 12dp footprint.
            if (mViewPages.indexOf(v) == i) {
                int size = Android.dpToSz(10);
                layoutParams.width = size;
                layoutParams.height = size;
                layoutParams.setMargins(0, 0, 0, 0);
            } else {
                int size = Android.dpToSz(6);
                layoutParams.width = size;
                layoutParams.height = size;
                int margins = Android.dpToSz(3);
                layoutParams.setMargins(margins, margins, margins, margins);
            }
            v.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Puts back the tour colour saved by onStop after a previous stop.
        if (mLastColor != 0) {
            setStatusbarColor(mLastColor);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Saves the tour's current colour before the default is restored below, so onStart can
            // reapply it.
            mLastColor = window.getStatusBarColor();
        }
        restoreStatusbarColor(getActivity());
    }

    /**
     * restores the default statusbar color
     * @param activity activity for the set color method
     */
    public static void restoreStatusbarColor(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(activity, R.color.primary_dark_color));
        }
    }
}
