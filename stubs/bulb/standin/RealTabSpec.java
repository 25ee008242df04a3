/*
 * An empty shadow, written for this project, named in robolectric.properties for every run: it
 * stands in for Robolectric's own TabSpec shadow, so the real TabSpec builds each tab's indicator.
 */
package standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
