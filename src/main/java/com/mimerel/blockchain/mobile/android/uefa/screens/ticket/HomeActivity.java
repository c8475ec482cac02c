/*
 * Runs the logged-in home screen as a five-tab pager of ticket fragments. When the application's
 * static access token is empty, onCreate first reloads the session from the keystore and sends the
 * user to login if no user id is stored. The activity and its fragments talk through local
 * broadcasts whose action strings are fixed: page selection and back presses broadcast to the
 * fragments, and three receivers forward their events back to the pager. Those receivers are
 * registered in onStart and unregistered in onStop, so they are live only while the screen is
 * visible. Tab badges and transfer results arrive through the two host interfaces.
 */
package com.mimerel.blockchain.mobile.android.uefa.screens.ticket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.mimerel.blockchain.mobile.android.uefa.UefaBlockchainApplication;
import com.mimerel.blockchain.mobile.android.uefa.config.UpdateVersionCheckerIntentService;
import com.mimerel.blockchain.mobile.android.uefa.helpers.ResourceUtils;
import com.mimerel.blockchain.mobile.android.uefa.helpers.pagers.SlidingTabLayout;
import com.mimerel.blockchain.mobile.android.uefa.helpers.support.AppUpdate;
import com.mimerel.blockchain.mobile.android.uefa.lyon.R;
import com.mimerel.blockchain.mobile.android.uefa.screens.AbstractActivity;
import com.mimerel.blockchain.mobile.android.uefa.screens.LoginActivity;
import com.mimerel.blockchain.mobile.android.uefa.service.CheckPendingService;
import com.mimerel.blockchain.mobile.android.uefa.task.TicketTransferTask;

public class HomeActivity extends AbstractActivity implements TicketTransferTask.TransferCallback, ContactsPermissionFragment.TicketHost {

    /**
     * Holds the selected page index and is set only in onPageSelected. It starts at 0 because
     * ViewPager does not call onPageSelected for the first page it shows. handleBack reads it to
     * pick which fragment gets the back event.
     */
    private int currentTab = 0;
    private TabPagerAdapter pagerAdapter;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private LocalBroadcastManager localBroadcastManager;
    private int unusedCounter = 0;
    private BroadcastReceiver pendingTransferReceiver;
    private BroadcastReceiver newTransferReceiver;
    private Handler handler = new Handler();
    private BroadcastReceiver updateReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // The session is copied from the keystore only when the static token is empty. When the
        // token is already set, the static fields are kept as they are.
        if (UefaBlockchainApplication.accessToken == null) {

            UefaBlockchainApplication.accessToken = keystore.getAccessToken();
            UefaBlockchainApplication.idToken = keystore.getIdToken();
            // Upper-cases the stored user id, but keeps null as null so that toUpperCase is never
            // called on it.
            UefaBlockchainApplication.userId = keystore.getUserId() != null ? keystore.getUserId().toUpperCase() : keystore.getUserId();
            UefaBlockchainApplication.phoneNumber = keystore.getUsername();
            UefaBlockchainApplication.pin = keystore.getUserId();

            // With no stored user id, login opens as a fresh task. CLEAR_TASK means back cannot
            // return here. finish and return skip the pager setup and the service start.
            if(UefaBlockchainApplication.pin == null){
                Intent intent = new Intent(HomeActivity.this, LoginActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
                return;
            }
        }
        setupViewPager();

        // Starts CheckPendingService on every creation of this screen, not only on the first one.
        startService(new Intent(HomeActivity.this, CheckPendingService.class));

        // Removes all saved register-info rows once the home screen is reached. The delete runs
        // only when at least one row exists.
        if (!app.getRegisterInfoDao().loadAll().isEmpty()) {
            app.getRegisterInfoDao().deleteAll();
        }
        // Resets the application's activation counter to zero on every creation.
        app.setActivationCount(0);
    }

    private void setupViewPager() {
        tabLayout = (SlidingTabLayout) findViewById(R.id.my_ticket_tabs);
        viewPager = (ViewPager) findViewById(R.id.my_ticket_pagers);
        // The count 5 must match the five fragments created in getItem(int) and the five entries of
        // tabIcons. getPageTitle(position) indexes tabIcons directly, so a larger count would throw
        // ArrayIndexOutOfBoundsException.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), 5, getApplicationContext());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Tabs 0 to 2 broadcast an action so their fragment can react when it becomes
                // visible. Tabs 3 and 4 only update currentTab.
                switch (position) {
                    case 0:
                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("checkEventDateAction"));
                        currentTab = 0;
                        break;
                    case 1:
                        currentTab = 1;
                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("askContactPermissionInTransferredAction"));
                        break;
                    case 2:
                        currentTab = 2;
                        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("askContactPermissionInPendingAction"));
                        break;
                    case 3:
                        currentTab = 3;
                        break;
                    case 4:
                        currentTab = 4;
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A limit of 5 covers all four pages other than the selected one. This keeps every tab's
        // fragment attached instead of destroyed when the user swipes away.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return ResourceUtils.getColor(getApplicationContext(), R.color.colorButton);
            }

            @Override
            public int getDividerColor(int position) {
                return Color.TRANSPARENT;
            }
        });
        tabLayout.setCustomTabView(R.layout.tab_custom, 0);
        tabLayout.setViewPager(viewPager);

    }

    @Override
    public void setTabBadge(int totalUnseen, int position) {
        switch (position) {
            case 0:
                TextView firstTabBadgeNumber = (TextView) findViewById(R.id.my_ticket_badge_number);
                if (totalUnseen == 0) {
                    firstTabBadgeNumber.setVisibility(View.INVISIBLE);
                } else {
                    firstTabBadgeNumber.setVisibility(View.VISIBLE);
                    firstTabBadgeNumber.setText(String.valueOf(totalUnseen));
                }

                break;
            case 1:
                TextView secondTabBadgeNumber = (TextView) findViewById(R.id.transferred_badge_number);
                if (totalUnseen == 0) {
                    secondTabBadgeNumber.setVisibility(View.INVISIBLE);
                } else {
                    secondTabBadgeNumber.setVisibility(View.VISIBLE);
                    secondTabBadgeNumber.setText(String.valueOf(totalUnseen));
                }
                break;
            case 2:
                TextView thirdTabBadgeNumber = (TextView) findViewById(R.id.pending_badge_number);
                if (totalUnseen == 0) {
                    thirdTabBadgeNumber.setVisibility(View.INVISIBLE);
                } else {
                    thirdTabBadgeNumber.setVisibility(View.VISIBLE);
                    thirdTabBadgeNumber.setText(String.valueOf(totalUnseen));
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * On tabs 0 to 2, back is only forwarded to that tab's fragment as a broadcast, and the
     * activity does not close itself. On tab 3 or 4, back calls exitApp.
     */
    private void handleBack() {
        //send event to Fragment
        if (currentTab == 0) {
            Intent intent = new Intent("communicationWithMyTicketFragmentAction");
            localBroadcastManager.sendBroadcast(intent);
        } else if (currentTab == 1) {
            Intent intent = new Intent("communicationWithTransferredFragmentAction");
            localBroadcastManager.sendBroadcast(intent);
        } else if (currentTab == 2) {
            Intent intent = new Intent("communicationWithPendingTransferFragmentFromHomeActivityAction");
            localBroadcastManager.sendBroadcast(intent);
        } else {
            this.exitApp();
        }

    }

    @Override
    protected void onStart() {
        // Each time the screen becomes visible, new receiver objects replace the fields and the
        // update check service is started again. onStop unregisters these latest instances, so the
        // fields must be set here before any stop.
        super.onStart();

        registerPendingReceiver();
        registerNewTransferReceiver();
        registerUpdateReceiver();
        startService(new Intent(HomeActivity.this, UpdateVersionCheckerIntentService.class));
    }

    @Override
    protected void onStop() {
        super.onStop();
        localBroadcastManager.unregisterReceiver(pendingTransferReceiver);
        localBroadcastManager.unregisterReceiver(newTransferReceiver);
        AppUpdate.unregisterUpdateReceiver(HomeActivity.this, updateReceiver);
    }

    /**
     * When the pending-transfer action arrives, switches to tab 2. It then asks that tab to
     * refresh and scroll to the top with SCROLL_TO_TOP set to true.
     */
    private void registerPendingReceiver() {
        pendingTransferReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                viewPager.setCurrentItem(2);
                Intent intentBroadcast = new Intent("refreshPendingTabAction");
                intentBroadcast.putExtra("SCROLL_TO_TOP", true);
                localBroadcastManager.sendBroadcast(intentBroadcast);
            }
        };
        localBroadcastManager.registerReceiver(pendingTransferReceiver, new IntentFilter("communicationWithPendingTransferFragmentAction"));
    }

    /**
     * When the action from the my-ticket tab arrives, switches to tab 1 and broadcasts
     * newTransferAction to that tab.
     */
    private void registerNewTransferReceiver() {
        newTransferReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                viewPager.setCurrentItem(1);
                localBroadcastManager.sendBroadcast(new Intent("newTransferAction"));
            }
        };
        localBroadcastManager.registerReceiver(newTransferReceiver, new IntentFilter("communicationWithHomeActivityFromMyTicketAction"));
    }


    /**
     * FragmentPagerAdapter calls getItem only when the fragment for a position is not already held
     * by the fragment manager. Each position's fragment is therefore created once per fragment
     * manager state.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        int tabCount;
        Context context;
        /**
         * The icon order must follow the fragment order in getItem: position 0 is the ticket icon
         * for MyTicketFragment, and so on through 4.
         */
        final private int[] tabIcons = {
                R.drawable.ic_ticket,
                R.drawable.ic_send,
                R.drawable.ic_more,
                R.drawable.ic_setting,
                R.drawable.ic_info
        };

        public TabPagerAdapter(FragmentManager fm, int tabCount, Context context) {
            super(fm);
            this.tabCount = tabCount;
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {

            // All five fragment classes are assigned to this ContactsPermissionFragment variable.
            // This means each of them is a ContactsPermissionFragment.
            ContactsPermissionFragment returnFragment;
            switch (position) {
                case 0:
                    returnFragment = new MyTicketFragment();
                    break;
                case 1:
                    returnFragment = new TransferredTicketFragment();
                    break;
                case 2:
                    returnFragment = new PendingTransferFragment();
                    break;
                case 3:
                    returnFragment = new SettingsFragment();
                    break;
                case 4:
                    returnFragment = new InfoFragment();
                    break;
                default: //case 0
                    returnFragment = new MyTicketFragment();
                    break;
            }
            return returnFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The tab title is a single space drawn as the tab icon
            Drawable image = ResourceUtils.getDrawable(context, tabIcons[position]);
            // An ImageSpan draws its drawable within the drawable's bounds. Bounds default to
            // empty, so without this call the icon would not appear.
            image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
            SpannableString title = new SpannableString(" ");
            ImageSpan imageSpan = new ImageSpan(image, ImageSpan.ALIGN_BOTTOM);
            // The span covers index 0 to 1, which replaces the single space character with the
            // icon.
            title.setSpan(imageSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return title;

        }

        @Override
        public int getCount() {
            return tabCount;
        }

    }

    /**
     * When this receiver fires, it asks AppUpdate to fetch the store version. Registration goes
     * through AppUpdate and is paired with AppUpdate.unregisterUpdateReceiver in onStop.
     */
    private void registerUpdateReceiver() {
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AppUpdate.getStoreVersion(HomeActivity.this);
            }
        };
        AppUpdate.registerUpdateReceiver(HomeActivity.this, updateReceiver);
    }


    @Override
    public void onResult(String result) {
        if (result != null) {
            if (result.equals("REFRESH_TOKEN_EXPIRED")) {
                startActivity(new Intent(HomeActivity.this, LoginActivity.class));
                keystore.setTokenExpired(true);
                finish();
            } else if (result.equals("NOT_REGISTER")) {
                // not registered: nothing to refresh
            } else {
                Intent intent = new Intent("refreshTabAction");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
