/*
 * Hosts ActivatePrepaidCardFragment under the account balance title, with the search action
 * hidden. The drawer toggle is replaced by a back arrow that behaves like the Back key. The
 * fragment receives the launching intent's extras, such as the balance put there by
 * AccountFragment, as its arguments.
 */
package tv.evtaro.android.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.View;

import eu.friendstv.android.mobile.R;

public class ActivatePrepaidCardActivity extends BaseActivity {

  private static final String TAG = "ActivatePrepaidCardActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // syncState is called after the indicator changes so the toolbar shows the back arrow in place
    // of the drawer icon.
    drawerToggle.setDrawerIndicatorEnabled(false);
    drawerToggle.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
    drawerToggle.syncState();
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });
    getSupportActionBar().setTitle(R.string.account_balance);
    FragmentManager fm = getSupportFragmentManager();
    // Skipped when the fragment manager has restored the fragment after recreation, so a second
    // one is not added.
    Fragment accountFragment = fm.findFragmentById(R.id.fragment_container);
    if (accountFragment == null) {
      FragmentTransaction transaction = fm.beginTransaction();
      accountFragment = new ActivatePrepaidCardFragment();
      accountFragment.setArguments(getIntent().getExtras());
      transaction.add(R.id.fragment_container, accountFragment);
      transaction.commit();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    boolean retval = super.onCreateOptionsMenu(menu);
    menuItemActionSearch.setVisible(false);
    return retval;
  }

  @Override
  int getContentView() {
    return R.layout.activity_activate_prepaid_card;
  }

}
