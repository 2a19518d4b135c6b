/*
 * Shows the account screen: it sets the title, hides the search action, and on first creation
 * places an AccountFragment in the fragment container, passing the launching intent's extras on as
 * its arguments.
 */
package tv.evtaro.android.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;

import eu.friendstv.android.mobile.R;

public class AccountActivity extends BaseActivity {

  private static final String TAG = "AccountActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setTitle(R.string.navigation_item_my_account);
    FragmentManager fm = getSupportFragmentManager();
    // After the activity is recreated, the fragment manager has already restored the fragment. A
    // new one is added only when the container is empty; adding again would stack a duplicate.
    Fragment accountFragment = fm.findFragmentById(R.id.fragment_container);
    Log.d(TAG, "accountFragment=" + accountFragment);
    if (accountFragment == null) {
      FragmentTransaction transaction = fm.beginTransaction();
      accountFragment = new AccountFragment();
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
    return R.layout.activity_account;
  }

}
