/*
 * Tests MDGuideline's static helpers without any activity: guideline loading and tab order, time
 * formatting, the download sync queue and its refusal when offline, the update-check bookkeeping
 * when an index finishes, and the cache check by guideline folder. All this state is static and
 * shared, so launch resets the flag, reruns setup and empties the queue lists before each test.
 */
package org.melvimex.eacviabridgedrecommendations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MDGuidelineTest {
	/**
	 * The base URL the queue puts before <tag>/<filename>, the same prefix GuidelineDataServer
	 * serves.
	 */
	static final String DATA = "https://guideline-data.example/data/mdguideline/";

	@Before
	public void launch() {
		MDGuideline.initialLaunch = true;
		MDGuideline.applicationDidFinishLaunching(RuntimeEnvironment.getApplication());
		// The three lists run in parallel, with entry i of each describing one queued download, so
		// all three are cleared together.
		MDGuideline.syncQueueGuidelineTags.clear();
		MDGuideline.syncQueueFilenames.clear();
		MDGuideline.syncQueuePaths.clear();
	}

	@Test
	public void loadGuidelineWithTagGivesTabsInSectionOrderAndRefusesAnUnknownTag() {
		assertTrue(MDGuideline.loadGuidelineWithTag("sampleguide"));
		assertEquals("sampleguide", MDGuideline.guideline.get("tag"));
		// Tabs come in section order, which is the order MainActivity adds them in.
		assertEquals(Arrays.asList("calculators", "algorithms"), MDGuideline.guidelineTabs);
		assertFalse(MDGuideline.loadGuidelineWithTag("unknownguide"));
	}

	@Test
	public void formatSecondsShowsHoursMinutesOrSecondsAlone() {
		// 3725 s is 1 h 2 min 5 s, shown as hh:mm:ss; 125 s is 2 min 5 s, shown as mm:ss; 45 s has
		// no whole minute and shows as 45s.
		assertEquals("01:02:05", MDGuideline.formatSeconds(3725));
		assertEquals("02:05", MDGuideline.formatSeconds(125));
		assertEquals("45s", MDGuideline.formatSeconds(45));
	}

	@Test
	public void syncQueueQueuesEachPathOnceInItsOwnTagsFolderAndNothingOffline() {
		MDGuideline.addToSyncQueueWithFilenameForGuidelineTag("index.xml", "firstguide");
		// A repeat of the same tag and file is not queued again.
		MDGuideline.addToSyncQueueWithFilenameForGuidelineTag("index.xml", "firstguide");
		// The same filename under another tag is a different path, so it is queued.
		MDGuideline.addToSyncQueueWithFilenameForGuidelineTag("index.xml", "secondguide");
		assertEquals(Arrays.asList(DATA + "firstguide/index.xml", DATA + "secondguide/index.xml"), MDGuideline.syncQueuePaths);
		assertEquals(Arrays.asList("firstguide", "secondguide"), MDGuideline.syncQueueGuidelineTags);
		assertEquals(Arrays.asList("index.xml", "index.xml"), MDGuideline.syncQueueFilenames);

		ConnectivityManager connectivity = (ConnectivityManager) MDGuideline.mainContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes internetAvailable report false, and the queue then accepts
		// nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(MDGuideline.internetAvailable());
		MDGuideline.addToSyncQueueWithFilenameForGuidelineTag("index.xml", "thirdguide");
		assertEquals(2, MDGuideline.syncQueuePaths.size());
	}

	@Test
	public void finishingIndexMovesAWaitingTagToLatest() {
		// launch does not clear these lists, so this test empties them itself.
		MDGuideline.guidelineTagsRequiringUpdateCheck.clear();
		MDGuideline.guidelineTagsMarkedLatest.clear();
		MDGuideline.guidelineTagsRequiringUpdateCheck.add("firstguide");
		// Only index.xml counts: a finished algorithm file leaves the tag waiting, and a finished
		// index for a tag that was not waiting adds nothing.
		MDGuideline.syncQueueItemFinishedWithFilenameForGuidelineTag("algorithm1.html", "firstguide");
		MDGuideline.syncQueueItemFinishedWithFilenameForGuidelineTag("index.xml", "secondguide");
		assertEquals(Collections.singletonList("firstguide"), MDGuideline.guidelineTagsRequiringUpdateCheck);
		assertTrue(MDGuideline.guidelineTagsMarkedLatest.isEmpty());

		// Once its index.xml finishes, the tag moves from waiting to latest.
		MDGuideline.syncQueueItemFinishedWithFilenameForGuidelineTag("index.xml", "firstguide");
		assertTrue(MDGuideline.guidelineTagsRequiringUpdateCheck.isEmpty());
		assertEquals(Collections.singletonList("firstguide"), MDGuideline.guidelineTagsMarkedLatest);
	}

	@Test
	public void fileIsCachedOnceItStandsInItsTagsFolder() throws Exception {
		MDGuideline.loadGuidelineWithTag("sampleguide");
		// isFilenameCached looks in the folder of the guideline last loaded, here sampleguide.
		assertFalse(MDGuideline.isFilenameCached("index.xml"));
		// Needs the tag's folder to exist and the file to be absent; an empty file is enough to
		// count as cached.
		assertTrue(new File(MDGuideline.fileForGuidelineTag("sampleguide"), "index.xml").createNewFile());
		assertTrue(MDGuideline.isFilenameCached("index.xml"));
		// The same file name under another tag is not cached.
		assertFalse(MDGuideline.isFilenameCachedForGuidelineTag("index.xml", "secondguide"));
	}
}
