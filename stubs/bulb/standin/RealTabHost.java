/*
 * An empty shadow, written for this project, named in robolectric.properties for every run: it
 * stands in for Robolectric's own TabHost shadow, which keeps the tab indicators out of the
 * TabWidget, so the tab screens run the real TabHost and their tabs can be tapped.
 */
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
