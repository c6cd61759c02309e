/*
 * Inflates each view binding of the app in a Robolectric environment, so a layout that lacks a
 * view its binding names, or holds one as another type, fails at inflate time; two root checks and
 * a child count check the rest.
 */
package com.cyreto.course.databinding;

import static org.junit.Assert.assertSame;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import com.cyreto.course.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {

    /** Each bind throws when its layout lacks a view that it names, or holds it as another type. */
    @Test
    public void everyLayoutHoldsTheViewsItsBindingNames() {
        // The app theme is wrapped around the application context so that theme attributes the
        // layouts use resolve as they do in the app.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_CyreToCourse));
        FrameLayout parent = new FrameLayout(inflater.getContext());

        ActivityMainBinding main = ActivityMainBinding.inflate(inflater);
        assertSame(main.getRoot(), main.mainCoordinator);
        ActivityOfflinePlayerBinding player = ActivityOfflinePlayerBinding.inflate(inflater);
        assertSame(player.getRoot(), player.playerRoot);
        ActivityOfflineDownloadsBinding.inflate(inflater);
        ItemOfflineDownloadBinding.inflate(inflater, parent, false);
        ItemOfflineCourseCardBinding.inflate(inflater, parent, false);
        // Only this inflate passes true and attaches its root; the two before pass false and leave
        // the parent empty, so the count is 1.
        ItemDownloadSectionHeaderBinding.inflate(inflater, parent, true);
        assertSame(1, parent.getChildCount());
    }
}
