/*
 * Models one venue section as parsed by Gson, with its concessions and rows, and fetches sections
 * from the service through RestfulClient. index fetches one section of a venue and show fetches
 * all sections of a venue. Both block, so IndexSections runs index as an AsyncTask that shows a
 * cancellable progress dialog on the given Activity and reports to its OnResultListener.
 */
package com.weltavel.weltavel.models;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.weltavel.weltavel.helpers.RestfulClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class Sections
{
	/**
	 * Gson fills fields by name, so these snake_case names must match the JSON keys; keys missing
	 * from the response leave the fields null.
	 */
	private String id;
	private String name;
	private String description;
	private Concessions concession;
	private Concessions inseat_concession;
	private List<Rows> rows;
	
	/**
	 * Blocking GET of one section of a venue, with both ids concatenated into the path as given;
	 * use IndexSections from the UI thread instead of calling this there.
	 */
	public static Sections index(String id, String section) throws Exception
	{
		String url = "https://service.example/api/venues/" + id + "/sections/" + section + ".json";
		RestfulClient api = new RestfulClient(url, Sections.class);
		Sections sections = (Sections) api.execute(RestfulClient.RestfulMethod.GET);
		return sections;
	}

	/**
	 * The TypeToken carries the generic List<Sections> type to the client, which is why the result
	 * can be cast to a list.
	 */
	public static List<Sections> show(String id) throws Exception
	{
		String url = "https://service.example/api/venues/" + id + "/sections.json";
		RestfulClient api = new RestfulClient(url, new TypeToken<List<Sections>>(){}.getType());
		List<Sections> sections = (List<Sections>) api.execute(RestfulClient.RestfulMethod.GET);
		return sections;
	}
	
	public static Sections fromJson(String json)
	{
		return new Gson().fromJson(json, Sections.class);
	}
	
	/**
	 * True only when both concessions are present; a section with a concession but a null
	 * inseat_concession gives false.
	 */
	public boolean needToPrompt()
	{
		return this.concession != null && this.inseat_concession != null;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public String getName()
	{
		return this.name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public Concessions getConcession()
	{
		return this.concession;
	}
	
	public Concessions getInseatConcession()
	{
		return this.inseat_concession;
	}

	@SuppressWarnings("unchecked")
	public List<Rows> getRows()
	{
		return this.rows;
	}
	
	public String toJson()
	{
		return new Gson().toJson(this);
	}
	
	@Override
	public String toString()
	{
		return this.name;
	}
	
	public static class IndexSections extends AsyncTask<String, Integer, Sections>
	{
		private Activity activity;
		private Sections.IndexSections.OnResultListener resultListener;
		private ProgressDialog loading;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(Sections sections);
			public void onCancelled();
		}
	
		/**
		 * Starts the task in the constructor, so it must be built on the UI thread and each
		 * instance runs once; id and section arrive as params[0] and params[1].
		 */
		public IndexSections(Activity activity, String id, String section, Sections.IndexSections.OnResultListener resultListener)
		{
			this.activity = activity;
			this.resultListener = resultListener;
			this.execute(id, section);
		}

		@Override
		protected void onCancelled()
		{
			this.loading.dismiss();
			this.resultListener.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			this.resultListener.onPreExecute();
			// Cancelling the dialog cancels the task with interruption, which makes AsyncTask call
			// onCancelled instead of onPostExecute.
			this.loading = ProgressDialog.show(this.activity, "",
					"Loading. Please wait...", true, true, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							IndexSections.this.cancel(true);
						}
					});
		}

		@Override
		protected Sections doInBackground(String... params)
		{
			Sections sections = null;
			try
			{
				sections = Sections.index(params[0], params[1]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return sections;
		}

		@Override
		protected void onPostExecute(Sections sections)
		{
			this.resultListener.onPostExecute(sections);
			this.loading.dismiss();
		}
	}
}
