/*
 * Models an app user as parsed by Gson, with stored cards, credits, receipts and server errors,
 * and wraps the user endpoints of the service: creating a user, adding and deleting a card,
 * reading order history and checking for a duplicate. Each static call blocks on RestfulClient.
 * Each has an AsyncTask subclass that runs it off the UI thread, shows a cancellable progress
 * dialog where an Activity is given, and hands the result to its OnResultListener: null on
 * failure, or false for Validate. Credit balances are summed per venue and reduced locally by
 * updateAvailableCredits.
 */
package com.weltavel.weltavel.models;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.weltavel.weltavel.helpers.RestfulClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Users
{
	/**
	 * Field names match the JSON keys Gson reads and writes; errors holds a list of string lists.
	 */
	private String id;
	private String team_id;
	private String venue_id;
	private String email;
	private String phone_number;
	private String carrier;
	private boolean active;
	private List<Cards> credit_cards;
	private List<Credits> credits;
	private List<Receipts> receipts;
	private List<List<String>> errors;
	
	/**
	 * Unauthenticated POST of the given user JSON; the Users.class given to the client is the type
	 * the execute result is cast to here.
	 */
	public static Users create(String json) throws Exception
	{
		String url = "https://service.example/api/users.json";
		RestfulClient api = new RestfulClient(url, Users.class);
		api.setJson(json);
		Users users = (Users) api.execute(RestfulClient.RestfulMethod.POST);
		return users;
	}
	
	/**
	 * Uses basic authentication with the token; the client is given no type, so the raw response
	 * string is read afterwards and parsed into Cards here.
	 */
	public static Cards createCard(String id, String token, String json) throws Exception
	{
		String url = "https://service.example/api/users/" + id + "/credit_cards.json";
		RestfulClient api = new RestfulClient();
		api.setUrl(url);
		api.setBasicAuthentication(token);
		api.setJson(json);
		api.execute(RestfulClient.RestfulMethod.POST);

		return new Gson().fromJson(api.getResponse(), Cards.class);
	}
	
	/**
	 * The response must be a JSON object: its credit_cards array is re-serialized and parsed by
	 * Gson into the returned list, a non-object response fails the cast, and a missing key throws
	 * JSONException.
	 */
	public static List<Cards> deleteCard(String id, String cid, String token) throws Exception
	{
		String url = "https://service.example/api/users/" + id + "/credit_cards/" + cid + ".json";
		RestfulClient api = new RestfulClient();
		api.setUrl(url);
		api.setBasicAuthentication(token);
		api.execute(RestfulClient.RestfulMethod.DELETE);
		
		JSONObject json = (JSONObject) new JSONTokener(api.getResponse()).nextValue();
		List<Cards> cards = new Gson().fromJson(json.getJSONArray("credit_cards").toString(), new TypeToken<List<Cards>>(){}.getType());
		return cards;
	}

	/**
	 * The response body must be a JSON array of receipts, which Gson parses straight into the
	 * list.
	 */
	public static List<Receipts> orderHistory(String id, String token) throws Exception
	{
		String url = "https://service.example/api/users/" + id + "/orders.json";
		RestfulClient api = new RestfulClient();
		api.setUrl(url);
		api.setBasicAuthentication(token);
		api.execute(RestfulClient.RestfulMethod.GET);
		
		List<Receipts> receipts = new Gson().fromJson(api.getResponse(), new TypeToken<List<Receipts>>(){}.getType());
		return receipts;
	}

	/**
	 * Returns the response's duplicate flag; a response without that key makes getBoolean throw
	 * JSONException.
	 */
	public static boolean validate(String json) throws Exception
	{
		String url = "https://service.example/api/users/validate.json";
		RestfulClient api = new RestfulClient();
		api.setUrl(url);
		api.setJson(json);
		api.execute(RestfulClient.RestfulMethod.POST);
		JSONObject jobj = (JSONObject) new JSONTokener(api.getResponse()).nextValue();
		return jobj.getBoolean("duplicate");
	}
	
	/**
	 * Deducts order_surchage from each credit whose venue id equals the venue's id ignoring case,
	 * so a balance of 10.0 with a surcharge of 2.5 becomes 7.5, and leaves other venues' credits
	 * unchanged. The Credits objects are changed in place and the new list holds those same
	 * objects, so existing references see the new balances. The user's credits list must be
	 * non-null, as it is iterated directly.
	 */
	public static Users updateAvailableCredits(Venues venue, Users user, double order_surchage)
	{
		List<Credits> credits = new ArrayList<Credits>();
		for(Credits c : user.getCredits())
		{
			if (c.getVenueId().equalsIgnoreCase(venue.getId()))
			{
				c.setBalance(c.getBalance() - order_surchage);
			}
			credits.add(c);
		}
		user.setCredits(credits);
		return user;
	}
	
	public static Users fromJson(String json)
	{
		return new Gson().fromJson(json, Users.class);
	}
	
	/**
	 * Sums every credit balance whose venue id matches ignoring case, so balances 5.0 and 3.0 for
	 * that venue give 8.0; null credits or no match give 0.0.
	 */
	public double getAvailableCreditForVenue(String id)
	{
		double total = 0.0;
		if(this.credits != null)
		{
			for(Credits credit: this.credits)
			{
				if(credit.getVenueId().equalsIgnoreCase(id))
				{
					total += credit.getBalance();
				}
			}
		}
		return total;
	}

	public boolean isActive()
	{
		return this.active;
	}
	
	public String getId()
	{
		return this.id;
	}
	
	public String getTeamId()
	{
		return this.team_id;
	}
	
	public String getVenueId()
	{
		return this.venue_id;
	}
	
	public String getPhoneNumber()
	{
		return this.phone_number;
	}
	
	public String getCarrier()
	{
		return this.carrier;
	}

	public String getEmail()
	{
		return this.email;
	}

	@SuppressWarnings("unchecked")
	public List<Cards> getCards()
	{
		return this.credit_cards;
	}
	
	@SuppressWarnings("unchecked")
	public List<Credits> getCredits()
	{
		return this.credits;
	}
	
	@SuppressWarnings("unchecked")
	public List<Receipts> getReceipts()
	{
		return this.receipts;
	}
	
	@SuppressWarnings("unchecked")
	public List<List<String>> getErrors()
	{
		return this.errors;
	}
	
	public void setCards(List<Cards> cards)
	{
		this.credit_cards = cards;
	}
	
	public void setCredits(List<Credits> credits)
	{
		this.credits = credits;
	}

	public void setReceipts(List<Receipts> receipts)
	{
		this.receipts = receipts;
	}

	public String toJson()
	{
		return new Gson().toJson(this);
	}
	
	public static class CreateCard extends AsyncTask<String, Integer, Cards>
	{
		private Activity activity;
		private OnResultListener resultListener;
		private ProgressDialog loading;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(Cards card);
			public void onCancelled();
		}
	
		/**
		 * Starting in the constructor means it must run on the UI thread and runs once; id, token
		 * and json reach doInBackground as params[0], params[1] and params[2] in that order.
		 */
		public CreateCard(Activity activity, String id, String token, String json, OnResultListener resultListener)
		{
			this.activity = activity;
			this.resultListener = resultListener;
			this.execute(id, token, json);
		}
		
		@Override
		protected void onCancelled()
		{
			this.resultListener.onCancelled();
			this.loading.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			// The dialog is cancelable; cancelling it cancels the task with interruption, so
			// AsyncTask then calls onCancelled and not onPostExecute.
			this.loading = ProgressDialog.show(this.activity, "",
					"Loading. Please wait...", true, true, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							CreateCard.this.cancel(true);
						}
					});
		}

		@Override
		protected Cards doInBackground(String... params)
		{
			Cards card = null;
			try
			{
				card = Users.createCard(params[0], params[1], params[2]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return card;
		}

		@Override
		protected void onPostExecute(Cards card)
		{
			// The listener runs while the dialog is still showing, and the dialog is dismissed
			// afterwards.
			this.resultListener.onPostExecute(card);
			this.loading.dismiss();
		}
	}

	public static class DeleteCard extends AsyncTask<String, Integer, List<Cards>>
	{
		private Activity activity;
		private OnResultListener resultListener;
		private ProgressDialog loading;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(List<Cards> cards);
			public void onCancelled();
		}
	
		/**
		 * id, cid and token reach deleteCard as params in this order.
		 */
		public DeleteCard(Activity activity, String id, String cid, String token, OnResultListener resultListener)
		{
			this.activity = activity;
			this.resultListener = resultListener;
			this.execute(id, cid, token);
		}
		
		@Override
		protected void onCancelled()
		{
			this.resultListener.onCancelled();
			this.loading.dismiss();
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
							DeleteCard.this.cancel(true);
						}
					});
		}

		@Override
		protected List<Cards> doInBackground(String... params)
		{
			List<Cards> cards = null;
			try
			{
				cards = Users.deleteCard(params[0], params[1], params[2]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return cards;
		}

		@Override
		protected void onPostExecute(List<Cards> cards)
		{
			this.resultListener.onPostExecute(cards);
			this.loading.dismiss();
		}
	}

	public static class OrderHistory extends AsyncTask<String, Integer, List<Receipts>>
	{
		private Activity activity;
		private OnResultListener resultListener;
		private ProgressDialog loading;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(List<Receipts> receipts);
			public void onCancelled();
		}
	
		public OrderHistory(Activity activity, String id, String token, OnResultListener resultListener)
		{
			this.activity = activity;
			this.resultListener = resultListener;
			this.execute(id, token);
		}

		@Override
		protected void onCancelled()
		{
			this.resultListener.onCancelled();
			this.loading.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			// Unlike CreateCard and DeleteCard, this task notifies the listener before it shows
			// the dialog.
			this.resultListener.onPreExecute();
			this.loading = ProgressDialog.show(this.activity, "",
					"Loading. Please wait...", true, true, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface arg0)
						{
							OrderHistory.this.cancel(true);
						}
					});
		}

		@Override
		protected List<Receipts> doInBackground(String... params)
		{
			List<Receipts> receipts = null;
			try
			{
				receipts = Users.orderHistory(params[0], params[1]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return receipts;
		}

		@Override
		protected void onPostExecute(List<Receipts> receipts)
		{
			this.resultListener.onPostExecute(receipts);
			this.loading.dismiss();
		}
	}
	
	public static class Create extends AsyncTask<String, Integer, Users>
	{
		private Activity activity;
		private OnResultListener resultListener;
		private ProgressDialog loading;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(Users user);
			public void onCancelled();
		}
	
		/**
		 * The json becomes params[0]; the listener receives null if the request or the parsing
		 * fails.
		 */
		public Create(Activity activity, String json, OnResultListener resultListener)
		{
			this.activity = activity;
			this.resultListener = resultListener;
			this.execute(json);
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
							Create.this.cancel(true);
						}
					});
		}

		@Override
		protected void onCancelled()
		{
			this.resultListener.onCancelled();
			this.loading.dismiss();
		}

		@Override
		protected Users doInBackground(String... params)
		{
			Users user = null;
			try
			{
				user = Users.create(params[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return user;
		}

		@Override
		protected void onPostExecute(Users user)
		{
			this.resultListener.onPostExecute(user);
			this.loading.dismiss();
		}
	}
	
	public static class Validate extends AsyncTask<String, Integer, Boolean>
	{
		private OnResultListener resultListener;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(boolean b);
			public void onCancelled();
		}
	
		/**
		 * Runs with no Activity and no dialog, so nothing is shown while it works; the constructor
		 * still starts the task and so must run on the UI thread.
		 */
		public Validate(String json, OnResultListener resultListener)
		{
			this.resultListener = resultListener;
			this.execute(json);
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected void onCancelled()
		{
			this.resultListener.onCancelled();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Starts as false, so a failed request reaches the listener as false.
			Boolean b = false;
			try
			{
				b = Users.validate(params[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean b)
		{
			this.resultListener.onPostExecute(b);
		}
	}
}
