/*
 * Lets the user browse the foobar2000 library one query level at a time in a single list, and play
 * or queue entries from it. At start, and after each play or queue action, UpdateInfo loads the
 * current level. Tapping a row runs QueryStep with that row's text, and the back button runs
 * StepBack. Each of these reads the "query" string array from library.json and decodes its
 * entities. An empty result from UpdateInfo or QueryStep falls through to UpdateSongs, which lists
 * the playlist instead. All tasks share foo and list, and each one replaces the list's adapter.
 */
package com.jalrerix.foobar2000controller.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.R;
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity to show and browse foobar library just as it would be in the
 * foobar2000.
 */
public class AdvancedQuery extends Activity
{
	private Button stepBack;
	private ListView list;
	/**
	 * Holds the activity itself so the inner task classes can pass it to ArrayAdapter.
	 */
	private AdvancedQuery context;
	/**
	 * Shared by every task and by the context menu, so it must be assigned before the first task
	 * runs.
	 */
	private Foovar foo;

	public void onCreate(Bundle sis)
	{
		super.onCreate(sis);
		setContentView(R.layout.advancedquery);

		stepBack = (Button) findViewById(R.id.stepBack);
		stepBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new StepBack().execute();
			}
		});

		list = (ListView) findViewById(R.id.advancedQuery);
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo)
			{
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

				String data = (String) list.getAdapter().getItem(info.position);
				menu.setHeaderTitle(data);

				// These item ids, 0 and 2, must match the cases handled in onContextItemSelected.
				menu.add(0, 0, 0, "Play this song");
				menu.add(0, 2, 2, "Add this element to queue");
			}
		});

		context = this;
		// This assignment comes before UpdateInfo executes because its doInBackground uses foo.
		foo = PlayControl.createFoovar(context, null);

		new UpdateInfo().execute();

		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id)
			{
				// The cast holds because rows use simple_list_item_1, whose view is a TextView.
				// The shown text has already had its entities decoded, and it is sent back as the
				// query.
				TextView txtv = (TextView) view;
				CharSequence txt = txtv.getText();

				new QueryStep().execute((String) txt);
			}
		});
	}

	/**
	 * Returns normal representation of String instead xml representation
	 * 
	 * @param in
	 *          - String to process
	 * @return String not containing xml elements as &amp;quot;
	 */
	private String removeXMLentities(String in)
	{
		// "&amp;" is replaced last, so "&amp;quot;" becomes the literal "&quot;" rather than a
		// double quote.
		return in.replace("&#39;", "'").replace("&#92;", "\\")
				.replace("&quot;", "\"").replace("&gt;", ">").replace("&lt;", "<")
				.replace("&amp;", "&");
	}

	/**
	 * Overrides method to process context menu
	 * 
	 * @param item
	 *          - item selected
	 * @return true if menu was processed
	 */
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;

		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		switch (item.getItemId())
		{
		case 0: // play
			// The position is sent as a decimal string, so the third row sends "2". It indexes
			// whatever the list currently shows.
			foo.sendRequest2("Start", String.valueOf(info.position),
					null, "NoResponse");
			new UpdateInfo().execute();
			break;
		case 2: // queue
			foo.sendRequest2("QueueItems", String.valueOf(info.position),
					null, "NoResponse");
			new UpdateInfo().execute();
			break;
		default:
			// Unknown ids return false so the system can process the item instead.
			result = false;
		}
		return result;
	}

	/**
	 * Task to do query in library and proceeding to it's list elements.
	 */
	private class QueryStep extends AsyncTask<String, Void, ArrayList<String>> implements
			DialogInterface.OnCancelListener
	{
		protected void onPreExecute()
		{
		}

		protected ArrayList<String> doInBackground(String... params)
		{
			ArrayList<String> songs = new ArrayList<String>();
			try
			{
				// Each element of "query" is cast to String, so a non-string element throws
				// ClassCastException, which this catch does not handle.
				JSONArray queryArray = new JSONObject(foo.AdvancedQuery(
						"QueryAdvance", params[0], null, "library.json")).getJSONArray("query");

				for (int i = 0; i < queryArray.length(); i++)
					songs.add(i, removeXMLentities((String) queryArray.get(i)));
			} catch (JSONException e)
			{
				// On a parse failure, songs keeps only the entries added so far. An empty result
				// then leads onPostExecute to show the playlist.
				e.printStackTrace();
			}

			return songs;
		}

		protected void onCancelled()
		{
			// Cancelling any of these tasks closes the whole activity, not just the task.
			finish();
		}

		public void onCancel(DialogInterface arg0)
		{
			// Cancels with interruption allowed for the background thread.
			cancel(true);
		}

		protected void onPostExecute(ArrayList<String> songs)
		{
			if (!songs.isEmpty())
				list.setAdapter(new ArrayAdapter<String>(context,
						android.R.layout.simple_list_item_1, songs));
			else
			{
				// An empty level, such as a single track with nothing below it, switches the list
				// to the playlist.
				new UpdateSongs().execute();
			}
		}
	}

	/**
	 * Task to return to the previous library step
	 */
	private class StepBack extends AsyncTask<Void, Void, ArrayList<String>> implements
			DialogInterface.OnCancelListener
	{
		protected void onPreExecute()
		{
		}

		protected ArrayList<String> doInBackground(Void... params)
		{
			ArrayList<String> songs = new ArrayList<String>();
			try
			{
				// The "QueryRetrace" request carries no parameter.
				JSONArray queryArray = new JSONObject(foo.AdvancedQuery(
						"QueryRetrace", null, null, "library.json")).getJSONArray("query");

				for (int i = 0; i < queryArray.length(); i++)
					songs.add(i, removeXMLentities((String) queryArray.get(i)));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return songs;
		}

		protected void onCancelled()
		{
			finish();
		}

		public void onCancel(DialogInterface arg0)
		{
			cancel(true);
		}

		protected void onPostExecute(ArrayList<String> songs)
		{
			// Unlike QueryStep, an empty result is shown as an empty list, with no fallback to the
			// playlist.
			list.setAdapter(new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, songs));
		}
	}

	/**
	 * Task to load the current library query level, showing the playlist
	 * instead if that level is empty
	 */
	private class UpdateInfo extends AsyncTask<Void, Void, ArrayList<String>> implements
			DialogInterface.OnCancelListener
	{
		protected void onPreExecute()
		{
		}

		protected ArrayList<String> doInBackground(Void... params)
		{
			ArrayList<String> songs = new ArrayList<String>();
			try
			{
				// With all arguments null, this only fetches the current level without moving
				// through the library.
				JSONArray queryArray = new JSONObject(foo.AdvancedQuery(
						null, null, null, "library.json")).getJSONArray("query");

				for (int i = 0; i < queryArray.length(); i++)
					songs.add(i, removeXMLentities((String) queryArray.get(i)));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return songs;
		}

		protected void onCancelled()
		{
			finish();
		}

		public void onCancel(DialogInterface arg0)
		{
			cancel(true);
		}

		protected void onPostExecute(ArrayList<String> songs)
		{
			if (!songs.isEmpty())
				list.setAdapter(new ArrayAdapter<String>(context,
						android.R.layout.simple_list_item_1, songs));
			else
			{
				new UpdateSongs().execute();
			}
		}
	}

	/**
	 * Task to show current playlist
	 */
	private class UpdateSongs extends AsyncTask<Void, Void, ArrayList<String>> implements
			DialogInterface.OnCancelListener
	{
		protected void onPreExecute()
		{
		}

		protected ArrayList<String> doInBackground(Void... params)
		{
			ArrayList<String> songs = new ArrayList<String>();

			// The return value is ignored, and the playlist is read afterward through getField.
			foo.sendRequest(null, null, null,
					"state.json");
			try
			{
				// The playlist field must be a JSON object whose "js" array holds objects with
				// "queued" and "track" keys.
				JSONArray playlistArr = new JSONObject(foo.getField("playlist"))
						.getJSONArray("js");

				// The "queued" text is prefixed directly, with no separator and no entity
				// decoding. For example, queued "" and track "A &amp; B" gives "A & B".
				for (int i = 0; i < playlistArr.length(); i++)
					songs.add(
							i,
							((JSONObject) playlistArr.get(i)).getString("queued")
									+ removeXMLentities(((JSONObject) playlistArr.get(i))
											.getString("track")));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			return songs;
		}

		protected void onCancelled()
		{
			finish();
		}

		public void onCancel(DialogInterface arg0)
		{
			cancel(true);
		}

		protected void onPostExecute(ArrayList<String> songs)
		{
			list.setAdapter(new ArrayAdapter<String>(context,
					android.R.layout.simple_list_item_1, songs));
		}
	}
}
