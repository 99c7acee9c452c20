/*
 * Exercises the queue through the row menus, the metadata view's menu and the queue tab, and
 * checks the stub's queue and the shown rows after each step. queue() writes the stub's queue as
 * [playlist, item] pairs, so "[0, 0][0, 2]" means items 0 and 2 of playlist 0, in queue order. A
 * queued song shows in the playlist as its title after its queue number in brackets. One test
 * calls Fb2kAPI directly, without the screen.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.holder.Song;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Job 14: the queue from the song actions, the metadata menu and the queue tab. */
public class QueueTest extends PlaylistScreen {

	@Test
	public void queueAddRemoveReorderAndFlush() throws Exception {
		startOnPlaylistTab("60");
		final List<String> t = stub.getPlaylistTitles(0);
		// Action 0 in a playlist row's menu queues that row's song.
		songAction(0, 0);
		until("queued", () -> queue().equals("[0, 0]"));
		songAction(2, 0);
		// Queue numbers in the row text count from 1: item 0 reads (1) and item 2 reads (2).
		until("both queued with their numbers", () -> queue().equals("[0, 0][0, 2]") && rows(false).get(0).equals("(1) " + t.get(0)) && rows(false).get(2).equals("(2) " + t.get(2)));
		tab(MainActivity.QUEUE);
		until("the queue tab", () -> rows(true).equals(Arrays.asList(t.get(0), t.get(2))));
		// Dragging queue row 1 onto row 0 swaps the two entries. The first Song must also carry
		// queue position 0, so the list's data is reloaded along with its order.
		drag(true, 1, 0);
		until("reordered and reloaded", () -> queue().equals("[0, 2][0, 0]") && rows(true).equals(Arrays.asList(t.get(2), t.get(0)))
				&& ((Song) ((ListView) view(R.id.listView, false)).getItemAtPosition(0)).position_in_queue == 0);
		// Action 0 on a queue row removes that entry from the queue.
		queueAction(0, 0);
		until("removed from the queue", () -> queue().equals("[0, 0]") && rows(true).equals(Arrays.asList(t.get(0))));
		// Flushing asks for confirmation before it empties the queue.
		menu(R.id.flush_queue);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		until("flushed", () -> queue().isEmpty() && rows(true).isEmpty());
	}

	@Test
	public void queueRandomItemsQueuesThatManyItems() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// Asks for one random item through a client created with no playlist text, then checks the
		// count in the stub's queue.
		Fb2kAPI.QueueRandomItems(PlayControl.createFoovar(RuntimeEnvironment.getApplication(), null), 1);
		assertEquals(1, stub.getQueue().size());
	}

	@Test
	public void queueNumbersShowOnTheirPagesAndShowInPlaylistTurnsThePage() throws Exception {
		startOnPlaylistTab("3");
		final List<String> t = stub.getPlaylistTitles(0);
		// Action 3 in row 2's menu opens the metadata view for that song.
		songAction(2, 3);
		until("the metadata view", () -> metadata().contains("Title=" + t.get(2)));
		menu(R.id.queue_song);
		until("queued from the metadata menu", () -> queue().equals("[0, 2]") && rows(false).get(2).equals("(1) " + t.get(2)));
		page(2);
		songAction(2, 0);
		// On page 2 with 3 a page, row 2 is item 5. It is second in the queue, so it reads (2).
		until("queued on page 2", () -> queue().equals("[0, 2][0, 5]") && rows(false).get(2).equals("(2) " + t.get(5)));
		page(1);
		tab(MainActivity.QUEUE);
		until("the queue tab", () -> rows(true).size() == 2);
		// Action 1 on the second queue entry goes to its song: the playlist tab must come forward
		// on page 2, the page that holds item 5.
		queueAction(1, 1);
		until("page 2 shown", () -> current() == MainActivity.PLAYLIST && stub.getPage() == 2 && rows(false).get(2).equals("(2) " + t.get(5)));
		songAction(2, 3);
		until("the metadata view", () -> metadata().contains("Title=" + t.get(5)));
		menu(R.id.dequeue_song);
		// After dequeuing, item 5's row loses its number and item 2 stays queued.
		until("dequeued", () -> queue().equals("[0, 2]") && rows(false).get(2).equals(t.get(5)));
	}
}
