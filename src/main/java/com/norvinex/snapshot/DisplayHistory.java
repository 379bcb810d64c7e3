package com.norvinex.snapshot;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import layout.DisplayMixHistory;
import layout.DisplayOneHistory;
import layout.DisplayThreeHistory;
import layout.DisplayTwoHistory;

/**
 * The puzzles the user sent to one friend, in the same four tabs as DisplayActivity. The friend
 * uid comes from the "historybundle" bundle and the tab fragments read it through returnOUid().
 */
public class DisplayHistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_displayhistory);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.historyTabLayout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.historyViewPager);
        // Keeps all four fragments alive off screen, as DisplayActivity does
        viewPager.setOffscreenPageLimit(4);
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragments(new DisplayMixHistory(),getString(R.string.mixbymix));
        pagerAdapter.addFragments(new DisplayTwoHistory(),getString(R.string.twobytwo));
        pagerAdapter.addFragments(new DisplayThreeHistory(),getString(R.string.threebythree));
        pagerAdapter.addFragments(new DisplayOneHistory(),getString(R.string.fourbyfour));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    //To fetch the friend UID
    public String returnOUid(){
        Bundle bundle = getIntent().getBundleExtra("historybundle");
        return bundle.getString("oUid");
    }
}
