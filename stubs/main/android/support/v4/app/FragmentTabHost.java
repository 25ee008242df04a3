// A small stand-in for the support library's FragmentTabHost (not in the served support-v4 r7),
// written for this project: a TabHost whose tabs swap support-v4 fragments into a container.
package android.support.v4.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
    private Context context;
    private FragmentManager fragmentManager;
    private int containerId;
    private TabInfo lastTab;

    static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    // Tab content is the fragment container, so each tab gets an empty view of its own.
    static class DummyTabFactory implements TabHost.TabContentFactory {
        private final Context context;

        DummyTabFactory(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            return new View(context);
        }
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setup(Context context, FragmentManager manager, int containerId) {
        super.setup();
        this.context = context;
        this.fragmentManager = manager;
        this.containerId = containerId;
        // A listener the caller sets later replaces this one, so tabs stop swapping fragments; the
        // library's FragmentTabHost keeps its own listener and forwards to the caller's.
        setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(new DummyTabFactory(context));
        tabs.add(new TabInfo(tabSpec.getTag(), clss, args));
        addTab(tabSpec);
    }

    // Shows the current tab's fragment once the host is on screen, as the library does (the
    // first addTab may come before the fragment manager can show anything).
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onTabChanged(getCurrentTabTag());
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = null;
        for (TabInfo tab : tabs) {
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        if (newTab == null || newTab == lastTab) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (lastTab != null) {
            Fragment last = fragmentManager.findFragmentByTag(lastTab.tag);
            if (last != null) {
                ft.detach(last);
            }
        }
        Fragment fragment = fragmentManager.findFragmentByTag(newTab.tag);
        if (fragment == null) {
            ft.add(containerId, Fragment.instantiate(context, newTab.clss.getName(), newTab.args), newTab.tag);
        } else {
            ft.attach(fragment);
        }
        lastTab = newTab;
        ft.commit();
        fragmentManager.executePendingTransactions();
    }
}
