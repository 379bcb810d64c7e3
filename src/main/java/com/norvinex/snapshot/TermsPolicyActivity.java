/*
 * Shows the terms of service and the privacy policy as two swipeable pages with matching tabs,
 * built with TabPagerAdapter.
 */
package com.norvinex.snapshot;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import layout.PrivacyPolicyFragment;
import layout.TermsFragment;

public class TermsPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_termspolicy);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.termspolicytablayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.termspolicyviewpager);
        // The support fragment manager is required because TabPagerAdapter extends the support
        // FragmentPagerAdapter.
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Insertion order sets page order: terms at position 0, privacy at 1.
        tabPagerAdapter.addFragments(new TermsFragment(),getString(R.string.TermsOfServices));
        tabPagerAdapter.addFragments(new PrivacyPolicyFragment(),getString(R.string.privacy));

        viewPager.setAdapter(tabPagerAdapter);
        // Called after setAdapter so the tab bar takes its tabs and titles from the adapter's
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);



    }

}
