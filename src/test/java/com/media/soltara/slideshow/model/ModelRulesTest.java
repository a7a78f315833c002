/*
 * Pins down model rules under Robolectric: how ExportResolution derives its width from aspect
 * ratio and height, and how MediaFile and Playlist are ordered. MediaFile sorting reads the static
 * sortField and sortDirection, so the tests change that shared state, and restoreSort puts back
 * time-descending after each test.
 */
package com.media.soltara.slideshow.model;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @After
    public void restoreSort() {
        // Without this reset, the next test would start with whatever sort the previous test left
        // behind, because the fields are static.
        MediaFile.sortField = MediaFile.SORT_BY_TIME;
        MediaFile.sortDirection = MediaFile.ORDER_DESCENDING;
    }

    @Test
    public void exportWidthFollowsAspectAndIsEven() {
        // 480 × 16 / 9 is 853.33, and the expected width is 854, the next even number; 720 gives
        // exactly 1280.
        assertEquals(854, new ExportResolution(ExportResolution.ASPECT_16_9, 480).width);
        assertEquals(1280, new ExportResolution(ExportResolution.ASPECT_16_9, 720).width);
        assertEquals(1440, new ExportResolution(ExportResolution.ASPECT_4_3, 1080).width);
        assertEquals(1080, new ExportResolution(ExportResolution.ASPECT_1_1, 1080).width);
        // With a 1:1 aspect, an odd height of 481 yields a width of 482, rounded up to even, while
        // the height stays 481.
        ExportResolution odd = new ExportResolution(ExportResolution.ASPECT_1_1, 481);
        assertEquals(482, odd.width);
        assertEquals(481, odd.height);
        // An unknown aspect value of 7 gives the same width as 16:9 does.
        assertEquals(1280, new ExportResolution(7, 720).width);
    }

    @Test
    public void mediaFilesSortByTheSharedFieldAndDirection() {
        List<MediaFile> files = new ArrayList<>(Arrays.asList(file("beta", 200), file("Alpha", 300), file("gamma", 100)));
        // This sort runs with the restored defaults, time descending, so the files come in created
        // order 300, 200, 100.
        Collections.sort(files);
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), titles(files));

        MediaFile.sortField = MediaFile.SORT_BY_TIME;
        MediaFile.sortDirection = MediaFile.ORDER_ASCENDING;
        Collections.sort(files);
        // Ascending by time reverses that order: gamma (100), beta (200), Alpha (300).
        assertEquals(Arrays.asList("gamma", "beta", "Alpha"), titles(files));

        MediaFile.sortField = MediaFile.SORT_BY_NAME;
        Collections.sort(files);
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), titles(files));
        MediaFile.sortDirection = MediaFile.ORDER_DESCENDING;
        Collections.sort(files);
        assertEquals(Arrays.asList("gamma", "beta", "Alpha"), titles(files));
    }

    @Test
    public void playlistsSortByDateSecondsOrName() {
        Playlist a = playlist("b", 1_000), b = playlist("A", 5_000), c = playlist("c", 5_900);
        List<Playlist> lists = new ArrayList<>(Arrays.asList(a, b, c));
        // The default comparator puts later dates first. b at 5,000 ms and c at 5,900 ms count as
        // equal because dates compare in whole seconds, and List.sort is stable, so b stays ahead
        // of c.
        lists.sort(new Playlist.PlaylistComparator());
        assertEquals(Arrays.asList(b, c, a), lists);
        assertEquals(0, new Playlist.PlaylistComparator(Playlist.SORT_BY_DATE, Playlist.ORDER_ASCENDING).compare(b, c));
        lists.sort(new Playlist.PlaylistComparator(Playlist.SORT_BY_NAME, Playlist.ORDER_ASCENDING));
        // By name ascending: b is named A, then a is named b, then c.
        assertEquals(Arrays.asList(b, a, c), lists);
        lists.sort(new Playlist.PlaylistComparator(Playlist.SORT_BY_NAME, Playlist.ORDER_DESCENDING));
        assertEquals(Arrays.asList(c, a, b), lists);
    }

    private static MediaFile file(String title, long created) {
        return new MediaFile(0, title, "/x/" + title, 0, "", created, 0);
    }

    private static Playlist playlist(String name, long date) {
        Playlist playlist = new Playlist(0, name, "/" + name);
        playlist.dateMillis = date;
        return playlist;
    }

    private static List<String> titles(List<MediaFile> files) {
        List<String> titles = new ArrayList<>();
        for (MediaFile f : files) titles.add(f.title);
        return titles;
    }
}
