/*
 * Models a venue as parsed by Gson, with payment options, surcharges, feature flags and nested
 * concessions, events, sections, teams and tooltips, and loads venues from the service. index
 * fetches one venue, show() fetches the venue list of one fixed category, and show(lat, lng)
 * fetches venues for a position. Both list calls read the venues array out of a wrapping JSON
 * object. IndexVenues and ShowVenues run these calls as AsyncTasks and pass the result, or null on
 * failure, to their listener; only ShowVenues shows a cancellable progress dialog.
 */
package com.weltavel.weltavel.models;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;

import com.weltavel.weltavel.helpers.RestfulClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONObject;

public class Venues 
{
	/**
	 * Gson maps these fields by name to JSON keys; booleans and doubles missing from the response
	 * stay false and 0.0, and lists stay null.
	 */
	private String id;
	private String name;
	private String team;
	private String logo_url;
	private String android_portrait_url;
	private String sponsor_name;
	private double order_surcharge;
	private double inseat_order_surcharge;
	private boolean bypass_venue;
	private boolean accepts_amex;
	private boolean accepts_discover;
	private boolean accept_tips_for_inseat;
	private boolean inseat_surcharge_is_percentage;
	private boolean has_seats;
	private boolean has_deals;
	private boolean has_stored_value;
	private List<Concessions> concessions;
	private List<Events> events;
	private List<Sections> sections;
	private List<Teams> teams;
	private List<Tooltips> tooltips;
	
	/**
	 * Blocking GET of one venue, with the id placed in the path as given.
	 */
	public static Venues index(String id) throws Exception
	{
		String url = "https://service.example/api/venues/" + id + ".json";
		RestfulClient api = new RestfulClient(url, Venues.class);
		Venues venues = (Venues) api.execute(RestfulClient.RestfulMethod.GET);
		return venues;
	}

	/**
	 * The category URL is fixed; the response must be a JSON object whose venues array is
	 * re-serialized and parsed by Gson, and a missing array throws JSONException.
	 */
	public static List<Venues> show() throws Exception
	{
		RestfulClient api = new RestfulClient();
		api.setUrl("https://service.example/api/venue_categories/sports%20&%20entertainment.json");
		api.execute(RestfulClient.RestfulMethod.GET);
		String json = api.getResponse();
		Gson gson = new Gson();
		List<Venues> venues = gson.fromJson(new JSONObject(json).getJSONArray("venues").toString(), new TypeToken<List<Venues>>(){}.getType());
		return venues;
	}

	/**
	 * Coordinates go into the query string exactly as given; ShowVenues passes String.valueOf of
	 * the Location's latitude and longitude.
	 */
	public static List<Venues> show(String lat, String lng) throws Exception
	{
		RestfulClient api = new RestfulClient();
		api.setUrl("https://service.example/api/venues.json?lat=" + lat + "&lng=" + lng);
		api.execute(RestfulClient.RestfulMethod.GET);
		String json = api.getResponse();
		Gson gson = new Gson();
		List<Venues> venues = gson.fromJson(new JSONObject(json).getJSONArray("venues").toString(), new TypeToken<List<Venues>>(){}.getType());
		
		return venues;
	}
	
	public static Venues fromJson(String json)
	{
		return new Gson().fromJson(json, Venues.class);
	}
	
	public boolean acceptTipsForInseat()
	{
		return this.accept_tips_for_inseat;
	}
	
	public boolean acceptsAmex()
	{
		return this.accepts_amex;
	}
	
	public boolean acceptsDiscover()
	{
		return this.accepts_discover;
	}

	public boolean isBypassVenue()
	{
		return this.bypass_venue;
	}
	
	public boolean isInseatSurchargePercentage()
	{
		return this.inseat_surcharge_is_percentage;
	}
	
	public boolean hasSeats()
	{
		return this.has_seats;
	}

	public boolean hasDeals()
	{
		return this.has_deals;
	}

	public boolean hasStoredValue()
	{
		return this.has_stored_value;
	}
	
	public double getOrderSurcharge()
	{
		return this.order_surcharge;
	}
	
	public double getInseatOrderSurcharge()
	{
		return this.inseat_order_surcharge;
	}
	
	public String getId()
	{
		return this.id;
	}

	public String getName()
	{
		return this.name;
	}

	public String getTeam()
	{
		return this.team;
	}
	
	public String getLogoUrl()
	{
		return this.logo_url;
	}

	public String getPortraitUrl()
	{
		return this.android_portrait_url;
	}
	
	public String getSponsorName()
	{
		return this.sponsor_name;
	}

	@SuppressWarnings("unchecked")
	public List<Concessions> getConcessions()
	{
		return this.concessions;
	}

	@SuppressWarnings("unchecked")
	public List<Events> getEvents()
	{
		return this.events;
	}

	@SuppressWarnings("unchecked")
	public List<Sections> getSections()
	{
		return this.sections;
	}

	@SuppressWarnings("unchecked")
	public List<Teams> getTeams()
	{
		return this.teams;
	}
	
	public List<Tooltips> getTooltips()
	{
		return this.tooltips;
	}

	public String toJson()
	{
		return new Gson().toJson(this);
	}
    
	public static class IndexVenues extends AsyncTask<String, Integer, Venues>
	{
		private OnResultListener resultListener;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(Venues venue);
			public void onCancelled();
		}
	
		/**
		 * No Activity or dialog here, so progress is reported only through the listener; starting
		 * in the constructor requires the UI thread.
		 */
		public IndexVenues(String venue, OnResultListener resultListener)
		{
			this.resultListener = resultListener;
			this.execute(venue);
		}

		@Override
		protected void onCancelled()
		{
			this.resultListener.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			this.resultListener.onPreExecute();
		}

		@Override
		protected Venues doInBackground(String... params)
		{
			Venues venues = null;
			try
			{
				venues = Venues.index(params[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return venues;
		}

		@Override
		protected void onPostExecute(Venues venues)
		{
			this.resultListener.onPostExecute(venues);
		}
	}
	
	public static class ShowVenues extends AsyncTask<Location, Integer, List<Venues>>
	{
		private Activity activity;
		private OnResultListener resultListener;
		private ProgressDialog loading;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(List<Venues> venues);
			public void onCancelled();
		}
	
		/**
		 * Executes with no Location, which makes doInBackground load the fixed category list.
		 */
		public ShowVenues(Activity activity, OnResultListener resultListener)
		{
			this.activity = activity;
			this.resultListener = resultListener;
			this.execute();
		}
		
		/**
		 * Executes with one Location, which selects the coordinate search.
		 */
		public ShowVenues(Activity activity, Location location, OnResultListener resultListener)
		{
			this.activity = activity;
			this.resultListener = resultListener;
			this.execute(location);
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
			this.loading = ProgressDialog.show(this.activity, "",
					"Loading. Please wait...", true, true, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							ShowVenues.this.cancel(true);
						}
					});
		}

		@Override
		protected List<Venues> doInBackground(Location... params)
		{
			List<Venues> venues = null;
			try
			{
		    	// The parameter count picks the endpoint: the first constructor passes zero
		    	// arguments and loads the category list, while one Location searches by its
		    	// latitude and longitude.
		    	if(params.length == 0)
		    	{
		    		venues = Venues.show();
		    	}
		    	else
		    	{
			        venues = Venues.show(String.valueOf(params[0].getLatitude()), String.valueOf(params[0].getLongitude()));
		    	}
			}
			catch (Exception e)
			{
				// Errors are printed and swallowed, so the listener gets null.
				e.printStackTrace();
			}
			return venues;
		}

		@Override
		protected void onPostExecute(List<Venues> venues)
		{
			// The listener runs while the dialog is still showing, and the dialog is dismissed
			// afterwards.
			this.resultListener.onPostExecute(venues);
			this.loading.dismiss();
		}
	}
}
