/*
 * Pages through an array of image URLs, with one ImageDetailFragment per page and a text indicator
 * showing the page number and the total. newInstance puts the zero-based start index and the URL
 * array in the arguments. onCreateView inflates rootView2. onActivityCreated then reads the
 * arguments and calls setupViewPager, which depends on rootView2 already being set. The current
 * page is saved under KEY_STATE_POSITION, and on recreation it takes precedence over the start
 * index from the arguments.
 */
package com.elderix.mb.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elderix.mb.android.R;
import com.elderix.mb.android.ui.MainActivity;
import com.elderix.mb.android.utils.HackyViewPager;

public class ImagePagerFragment extends EldeRixBaseTabFragment {
    public static final String ARG_IMAGE_INDEX = "image_index";
    public static final String ARG_IMAGE_URLS = "image_urls";
    protected MainActivity activity;

    @Override
    public void setFTag() {
        pageName = "com.elderix.ImagePager_fragment";
    }

    public static String getFTag() {
        return "com.elderix.ImagePager_fragment";
    }

    @Override
    public String getCurrentTag() {
        return "com.elderix.ImagePager_fragment";
    }

    private final static String KEY_STATE_POSITION = "STATE_POSITION";
    private HackyViewPager pager;
    private TextView indicator;
    private int currentPosition;
    private View rootView2;

    /**
     * pos is a zero-based index into fileList.
     */
    public static ImagePagerFragment newInstance(int pos, String[] fileList) {
        ImagePagerFragment f = new ImagePagerFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE_INDEX, pos);
        args.putStringArray(ARG_IMAGE_URLS, fileList);
        f.setArguments(args);
        return f;
    }

    String[] imageUrls;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (MainActivity) getActivity();
        Bundle bd = getArguments();
        // Defaults to the first page when no index was passed.
        currentPosition = bd.getInt(ARG_IMAGE_INDEX, 0);
        imageUrls = bd.getStringArray(ARG_IMAGE_URLS);
        setupViewPager(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView2 = inflater.inflate(R.layout.image_detail_pager, container, false);
        return rootView2;
    }

    void setupViewPager(Bundle savedInstanceState) {
        pager = (HackyViewPager) rootView2.findViewById(R.id.pager);
        // The child fragment manager is used because the pages are nested inside this fragment.
        ImagePagerAdapter mAdapter = new ImagePagerAdapter(getChildFragmentManager(), imageUrls);
        pager.setAdapter(mAdapter);
        indicator = (TextView) rootView2.findViewById(R.id.indicator);
        // Starts with page 1 and the adapter's count. onPageSelected keeps it updated from then
        // on.
        CharSequence text = getString(R.string.viewpager_indicator, 1, pager.getAdapter().getCount());
        indicator.setText(text);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                // arg0 is zero-based, so the third of five pages is formatted with 3 and 5.
                CharSequence text = getString(R.string.viewpager_indicator, arg0 + 1, pager.getAdapter().getCount());
                indicator.setText(text);
            }
        });
        // After recreation, the saved page replaces the index taken from the arguments.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(KEY_STATE_POSITION);
        }
        pager.setCurrentItem(currentPosition);
    }

    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        public String[] urls;

        public ImagePagerAdapter(FragmentManager fm, String[] fileList) {
            super(fm);
            this.urls = fileList;
        }

        @Override
        public int getCount() {
            // A null array gives zero pages instead of throwing.
            return urls == null ? 0 : urls.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets a new detail fragment built from the URL at that position.
            String url = urls[position];
            return ImageDetailFragment.newInstance(url);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in setupViewPager when the fragment is recreated.
        outState.putInt(KEY_STATE_POSITION, pager.getCurrentItem());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean isShowBottomTabs() {
        return false;
    }

    @Override
    public void setTabOnFiling() {
    }
}
