/*
 * An activity that hosts a SearchFragment in main_dock. The fragment is created only on first
 * creation; after recreation the restored one is looked up, so no duplicate is added. The search
 * key is routed to the fragment's startSearch.
 */
package yo.tv;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import yo.app.R;

public class TvSearchActivity extends Activity {

    private SearchFragment searchFragment;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.tv_search_activity);

        // No fragment in main_dock means a fresh start.
        if (getFragmentManager().findFragmentById(R.id.main_dock) == null) {
            searchFragment = new SearchFragment();
            getFragmentManager().beginTransaction().replace(R.id.main_dock, searchFragment).commit();
        }
        else {
            searchFragment = (SearchFragment) getFragmentManager().findFragmentById(R.id.main_dock);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public boolean onSearchRequested() {
        searchFragment.startSearch();
        // Returning true tells the framework the search request was handled here.
        return true;
    }
}
