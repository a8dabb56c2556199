// Stand-in for the Wear support library's android.support.wearable.view.FragmentGridPagerAdapter: pages are
// fragments (framework android.app.Fragment); the page shown replaces the previous one in the pager through
// the FragmentManager.
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentGridPagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentGridPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    public ImageReference getBackground(int row, int column) {
        return null;
    }

    public Object instantiateItem(ViewGroup container, int row, int column) {
        Fragment fragment = getFragment(row, column);
        mFragmentManager.beginTransaction().replace(container.getId(), fragment).commit();
        return fragment;
    }
}
