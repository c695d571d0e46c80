/*
 * Adds and removes pages of room 0 through the room's menu. After each step it checks three
 * things: the pager's page count, which page is selected, and the page count in the saved
 * configuration file, read by savedPages. The attempt to remove the last page is refused with a
 * toast and changes neither the pager nor the file.
 */
package biz.drameza.bluehome;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import biz.drameza.XMLUtils;
import biz.drameza.bluehome.config.Config;
import stubs.Host;

/**
 * Add and remove pages of a room, never the last one. The favourites room (menu favs_pages)
 * shows only in three panes; its rule is the same and is tested here through a room.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void addAndRemovePagesButNeverTheLast() throws Exception {
		RoomActivity room = Host.launch(new Intent(app, RoomActivity.class).putExtra(RoomActivity.ROOMID, 0));
		ViewPager pager = (ViewPager) room.findViewById(R.id.pager);
		assertEquals(1, pager.getAdapter().getCount());

		shadowOf(room).clickMenuItem(R.id.add_page);
		shadowOf(room).clickMenuItem(R.id.add_page);
		Host.settle(100);
		assertEquals(3, pager.getAdapter().getCount());
		// Each added page becomes the current one, so after two adds the pager is at index 2.
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, savedPages());

		shadowOf(room).clickMenuItem(R.id.remove_page);
		shadowOf(room).clickMenuItem(R.id.remove_page);
		Host.settle(100);
		// Two removals from three pages leave one.
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, savedPages());

		// Removing the only page is refused.
		shadowOf(room).clickMenuItem(R.id.remove_page);
		Host.settle(100);
		assertEquals(app.getString(R.string.you_cannot_remove_the_last_page_of_a_room), ShadowToast.getTextOfLatestToast());
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(1, savedPages());
	}

	/** The number of pages the saved document gives the room, checked against its pages element. */
	private static int savedPages() throws Exception {
		// Reads Config.configFile from disk, so the counts reflect what was saved, not only what
		// the pager shows.
		Document saved = XMLUtils.loadDocument(Config.configFile);
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Counts the page elements under the room labelled Living room, the only room there is.
		int pages = ((NodeList) xpath.evaluate("/bluehome/rooms/room[@label='Living room']/page", saved, XPathConstants.NODESET)).getLength();
		// The pages element also holds the favourites room's page.
		assertEquals(pages + 1, ((NodeList) xpath.evaluate("/bluehome/pages/page", saved, XPathConstants.NODESET)).getLength());
		return pages;
	}
}
