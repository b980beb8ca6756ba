/*
 * Builds a tabbed pager whose pages depend on a category string taken from the fragment arguments,
 * with "HomePage" used when there are no arguments. onCreateView reads that category, stores the
 * ViewPager on the host MainActivity's shared viewPager field and fills it through setupViewPager.
 * It then links the TabLayout to that pager. setupViewPager turns the category into one or two
 * child pages: HomeFragment instances keyed by a level string, or, for "HomePage", a HomeFragment
 * plus an EpisodeFragment that lists locally saved episodes. The inner adapter keeps page
 * fragments and tab titles in two parallel lists.
 */
package com.learning.esllearningenglish.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.learning.esllearningenglish.R;
import com.learning.esllearningenglish.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class EpisodeCategoryFragment extends Fragment {
    TabLayout tabLayout;
    /**
     * Filled by casting getActivity() in onCreateView, so a host that is not a MainActivity fails
     * there with a ClassCastException.
     */
    MainActivity context;
    /**
     * Starts as "HomePage" and is overwritten by the "category" argument whenever arguments are
     * present.
     */
    public  String Category = "HomePage";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // The host activity is needed because the pager is published on its viewPager field below.
        context = (MainActivity)getActivity();
        View view = inflater.inflate(R.layout.fragment_episode_category, container, false);

        Bundle bundle = this.getArguments();
        if(bundle!=null) {
            Category = bundle.getString("category");
        }

        // The pager lives on the activity, so each new view of this fragment replaces the pager
        // that the activity's other code reaches.
        context.viewPager = view.findViewById(R.id.viewpager);
        // The adapter is attached before the TabLayout is linked, so the tabs can be built from
        // the adapter's page titles.
        setupViewPager(context.viewPager,Category);

        tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(context.viewPager);

        return view;
    }
    /**
     * Maps a category to its pages, with each page receiving its own "category" argument; for
     * example "Intermediate" gives two HomeFragments keyed "Level5" and "Level6", titled "200-word
     * essays" and "250-word essays".
     */
    private void setupViewPager(ViewPager viewPager,String category) {
        // Child fragment manager because the pages are nested inside this fragment rather than
        // owned by the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());

        if(category.equals("Beginner")){
            Bundle bundle = new Bundle();
            bundle.putString("category", "Level1");
            Fragment newFragment = new HomeFragment();
            newFragment.setArguments(bundle);
            adapter.addFrag(newFragment, "Simple present tense");

            Bundle bundle2 = new Bundle();
            bundle2.putString("category", "Level2");
            Fragment newFragment2 = new HomeFragment();
            newFragment2.setArguments(bundle2);
            adapter.addFrag(newFragment2, "Short passages");
        }else if(category.equals("BeginnerPlus")){
            Bundle bundle = new Bundle();
            bundle.putString("category", "Level3");
            Fragment newFragment = new HomeFragment();
            newFragment.setArguments(bundle);
            adapter.addFrag(newFragment, "Short essays");

            Bundle bundle2 = new Bundle();
            bundle2.putString("category", "Level4");
            Fragment newFragment2 = new HomeFragment();
            newFragment2.setArguments(bundle2);
            adapter.addFrag(newFragment2, "More short essays");
        }else if(category.equals("Intermediate")){
            Bundle bundle = new Bundle();
            bundle.putString("category", "Level5");
            Fragment newFragment = new HomeFragment();
            newFragment.setArguments(bundle);
            adapter.addFrag(newFragment, "200-word essays");

            Bundle bundle2 = new Bundle();
            bundle2.putString("category", "Level6");
            Fragment newFragment2 = new HomeFragment();
            newFragment2.setArguments(bundle2);
            adapter.addFrag(newFragment2, "250-word essays");

        } else if(category.equals("HomePage")){
            Bundle bundle = new Bundle();
            bundle.putString("category", category);
            Fragment newFragment = new HomeFragment();
            newFragment.setArguments(bundle);
            adapter.addFrag(newFragment, "Simple present tense");

            Bundle bundle2 = new Bundle();
            bundle2.putString("category", "LOCAL");
            Fragment newFragment2 = new EpisodeFragment();
            newFragment2.setArguments(bundle2);
            adapter.addFrag(newFragment2, "Recent views");
        }else{
            Bundle bundle = new Bundle();
            bundle.putString("category", category);
            Fragment newFragment = new HomeFragment();
            newFragment.setArguments(bundle);
            adapter.addFrag(newFragment, "");
        }

        viewPager.setAdapter(adapter);
    }

    /**
     * Entry i of the title list belongs to entry i of the fragment list; addFrag appends to both,
     * so the two lists always stay the same length.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in setupViewPager instead of creating pages on demand.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Pages are only added while setupViewPager builds the adapter, before it is attached to
         * the pager.
         */
        public void addFrag(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public int getItemPosition(Object object){
            // Forces pages to be recreated whenever the adapter is notified of changes
            return PagerAdapter.POSITION_NONE;
        }
    }
}
