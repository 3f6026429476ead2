/*
 * Checks that FavoriteDriverView swaps between its list and its empty hint as notify is called
 * with new favorites, with the view built on an AppCompat-themed wrapper of the application. An
 * empty list comes first and must show the hint, then a list with one favorite must show the list
 * and hide the hint again. Calling notify in that order shows the view recovering from the empty
 * state rather than only its first rendering.
 */
package net.fennora.sytaren.navi.driver.view;

import android.view.View;

import androidx.appcompat.view.ContextThemeWrapper;

import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.model.SearchAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The favorites page: the list shows while there are favorites, the empty hint while there are
 * none, as the list is updated.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteDriverViewTest {

    @Test
    public void theListShowsAgainOnceFavoritesComeBack() {
        FavoriteDriverView view = new FavoriteDriverView(new ContextThemeWrapper(
                RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat));
        // The empty update comes first, so the second notify has to switch the view back from the
        // hint.
        view.notify(new ArrayList<>());
        assertEquals(View.VISIBLE, view.findViewById(R.id.rl_favorite_null_hint).getVisibility());

        List<SearchAddress> favorites = new ArrayList<>();
        SearchAddress home = new SearchAddress();
        home.setName("家");
        favorites.add(home);
        view.notify(favorites);
        assertEquals(View.VISIBLE, view.findViewById(R.id.list_view).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.rl_favorite_null_hint).getVisibility());
    }
}
