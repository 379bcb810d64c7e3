/*
 * Shows the add-friend screen: a pager with two tabs, sent and received, each a fragment supplied
 * through TabPagerAdapter, under a search box. Pressing the keyboard's search action hides the
 * keyboard and opens AddFriendDialog, passing the trimmed text under the extra key "searchInput",
 * which the dialog reads to start its lookup.
 */
package com.norvinex.snapshot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import layout.ReceiveFragment;
import layout.SentFragment;

public class AddFriendActivity extends AppCompatActivity {

    private EditText searchInput;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addfriend);

        searchInput = findViewById(R.id.searchInput);

        TabLayout tabLayout = findViewById(R.id.mTabLayout2);
        ViewPager viewPager = findViewById(R.id.viewPager2);
        TabPagerAdapter tabPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Tabs appear in the order they are added, so sent comes first and received second.
        tabPagerAdapter.addFragments(new SentFragment(), getString(R.string.sent));
        tabPagerAdapter.addFragments(new ReceiveFragment(), getString(R.string.received));

        viewPager.setAdapter(tabPagerAdapter);
        // Links the tabs and the pager, so choosing a tab moves the pager and swiping the pager
        // moves the tab.
        tabLayout.setupWithViewPager(viewPager);

        // Caps the box at 256 characters; the filter cuts longer typing or pasted text at that
        // length.
        InputFilter.LengthFilter nameLength = new InputFilter.LengthFilter(256);
        searchInput.setFilters(new InputFilter[]{nameLength});

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is handled; returning false for any other action leaves
                // it to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // HIDE_NOT_ALWAYS hides the keyboard unless it was opened with SHOW_FORCED.
                    imm.hideSoftInputFromWindow(searchInput.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    handled = true;

                    Intent intent = new Intent(AddFriendActivity.this, AddFriendDialog.class);
                    // Trimming turns input of only spaces into an empty string, which the dialog
                    // reports as no results without starting a lookup.
                    intent.putExtra("searchInput", searchInput.getText().toString().trim());
                    startActivity(intent);
                }
                return handled;
            }
        });



    }

}
