/*
 * Drives the map screen from each way it can be opened: a folder's gallery, a search's results,
 * the timeline and the single-item viewer. Each test imports JPEGs with coordinates through
 * SearchActivityTest's helpers and picks the map action from the menu. It then reads the markers
 * as text labels in the map fragment's view, checking their titles, their position on screen and
 * the item ids a tap hands to MediaActivity. Host.freshProcess before each test and Host.settle
 * after it keep one test's state and background work out of the next.
 */
package com.garrovik.garrovik.activities;

import static com.garrovik.garrovik.activities.SearchActivityTest.decor;
import static com.garrovik.garrovik.activities.SearchActivityTest.importInto;
import static com.garrovik.garrovik.activities.SearchActivityTest.item;
import static com.garrovik.garrovik.activities.SearchActivityTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    /** The map's view: the stand-in shows each marker as a label in it, titled with the cluster's size or a dot. */
    static ViewGroup mapView(Activity map) {
        // The map fragment is found under R.id.map in the support fragment manager; if the
        // fragment or its view is missing, the chained call fails with a NullPointerException.
        return (ViewGroup) ((AppCompatActivity) map).getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /**
     * Asserts that each label's translation lies inside the view's bounds, then returns the titles
     * sorted so the order in which markers were added does not matter.
     */
    static List<String> markers(Activity map) {
        List<String> titles = new ArrayList<>();
        ViewGroup view = mapView(map);
        for (int i = 0; i < view.getChildCount(); i++) {
            View marker = view.getChildAt(i);
            assertTrue("marker off the map", marker.getTranslationX() >= 0 && marker.getTranslationX() <= view.getWidth()
                    && marker.getTranslationY() >= 0 && marker.getTranslationY() <= view.getHeight());
            // Every child is cast to TextView, so any other kind of view in the map fails the test
            // with a ClassCastException.
            titles.add(((android.widget.TextView) marker).getText().toString());
        }
        titles.sort(null);
        return titles;
    }

    /** Taps the marker titled `title` and returns the ids the started viewer is given. */
    static List<Long> tapMarker(Activity map, String title) {
        Host.tap(mapView(map), title);
        // getNextStartedActivity consumes the intent, so a second tap in the same test reads its
        // own intent and not the first one.
        Intent media = Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        List<Long> ids = (List<Long>) media.getSerializableExtra("MEDIA_ITEMS_FOR_MAP");
        // Sorting the ids makes the comparison independent of the order in which the map passed
        // them.
        ids.sort(null);
        return ids;
    }

    @Test
    public void placesTheFoldersItemsWithCoordinatesAndOpensATappedMarkerOrCluster() throws Exception {
        // Two photos share the Louvre's coordinates and one is in Rome; the 0,0 photo is expected
        // to get no marker, so four files give two markers.
        Activity gallery = importInto("Trips", jpeg("louvre1.jpg", 48.8606, 2.3376), jpeg("louvre2.jpg", 48.8606, 2.3376),
                jpeg("colosseum.jpg", 41.8902, 12.4922), jpeg("nowhere.jpg", 0, 0));
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_show_gallery_on_map);
        Activity map = Host.next(gallery);
        assertEquals("Trips", ((AppCompatActivity) map).getSupportActionBar().getTitle());
        // The two Louvre photos form one cluster titled with its size, 2, and the lone Colosseum
        // photo gets a dot.
        assertEquals(Arrays.asList("2", "\u25CF"), markers(map));
        ViewGroup view = mapView(map);
        // The midpoint of the two markers must lie within 3 pixels of the view's centre, on both
        // axes.
        assertEquals(view.getWidth() / 2f, (view.getChildAt(0).getTranslationX() + view.getChildAt(1).getTranslationX()) / 2, 3);
        assertEquals(view.getHeight() / 2f, (view.getChildAt(0).getTranslationY() + view.getChildAt(1).getTranslationY()) / 2, 3);
        // Tapping the cluster passes both of its ids to the viewer; tapping the dot passes only
        // the Colosseum id.
        assertEquals(Arrays.asList(item("louvre1.jpg").getId(), item("louvre2.jpg").getId()), tapMarker(map, "2"));
        assertEquals(Arrays.asList(item("colosseum.jpg").getId()), tapMarker(map, "\u25CF"));
    }

    @Test
    public void showsOnlyTheMatchesOfASearch() throws Exception {
        // The search for "tower" matches the captions of eiffel.jpg and tower.jpg, but tower.jpg
        // has no place, so a single dot is expected.
        Activity gallery = importInto("Trips", jpeg("louvre.jpg", 48.8606, 2.3376), jpeg("eiffel.jpg", 48.8584, 2.2945), jpeg("tower.jpg", 0, 0));
        SearchActivityTest.caption("eiffel.jpg", "The tower");
        SearchActivityTest.caption("tower.jpg", "Another tower");
        // Finishing the gallery puts the folders screen held by SearchActivityTest back in front,
        // where the search menu item is picked.
        gallery.finish();
        Shadows.shadowOf(SearchActivityTest.folders).clickMenuItem(R.id.action_search);
        Activity search = Host.next(SearchActivityTest.folders);
        SearchActivityTest.type(search, "tower");
        // Tapping the results entry, found by its title text, starts the results screen, which
        // offers the same map action as a gallery.
        Host.tap(decor(search), search.getString(R.string.search_results_title));
        Activity results = Host.next(search);
        Shadows.shadowOf(results).clickMenuItem(R.id.action_show_gallery_on_map);
        Activity map = Host.next(results);
        assertEquals(map.getString(R.string.search_results_title), ((AppCompatActivity) map).getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("\u25CF"), markers(map));
        assertEquals(Arrays.asList(item("eiffel.jpg").getId()), tapMarker(map, "\u25CF"));
    }

    @Test
    public void timelineWithoutCoordinatesGivesAnEmptyMapAtTheStartCamera() throws Exception {
        // Both photos sit at 0,0, so the timeline holds items but none of them gets a marker.
        importInto("Trips", jpeg("home.jpg", 0, 0), jpeg("garden.jpg", 0, 0)).finish();
        Shadows.shadowOf(SearchActivityTest.folders).clickMenuItem(R.id.action_timeline);
        Activity timeline = Host.next(SearchActivityTest.folders);
        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_show_gallery_on_map);
        Activity map = Host.next(timeline);
        assertEquals(map.getString(R.string.photos_on_map_activity_title), ((AppCompatActivity) map).getSupportActionBar().getTitle());
        // No child views means no markers at all.
        assertEquals(0, mapView(map).getChildCount());
    }

    @Test
    public void showsTheViewedItemAloneAndATapGoesBackToIt() throws Exception {
        Activity gallery = importInto("Trips", jpeg("louvre.jpg", 48.8606, 2.3376), jpeg("colosseum.jpg", 41.8902, 12.4922));
        ((RecyclerView) gallery.findViewById(R.id.gallery_grid)).getChildAt(0).performClick();
        // Grid cell 0 is the newest import, colosseum.jpg, which the title check below confirms.
        Activity media = Host.next(gallery);
        Shadows.shadowOf(media).clickMenuItem(R.id.action_show_on_map);
        Activity map = Host.next(media);
        assertEquals("41.890202, 12.492200", ((AppCompatActivity) map).getSupportActionBar().getTitle()); // the newest item comes first
        assertEquals(Arrays.asList("\u25CF"), markers(map));
        View marker = mapView(map).getChildAt(0);
        // The lone marker is centred horizontally, to within 1 pixel.
        assertEquals(mapView(map).getWidth() / 2f, marker.getTranslationX(), 1);
        Host.tap(mapView(map), "\u25CF");
        // Tapping the viewed item's marker finishes the map instead of opening another viewer.
        assertTrue(map.isFinishing());
        // Drains every intent the map started and checks that none targets MediaActivity; an
        // intent with no component is allowed.
        for (Intent started; (started = Shadows.shadowOf(map).getNextStartedActivity()) != null; )
            assertTrue(!MediaActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()));
    }
}
