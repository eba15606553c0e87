/*
 * Describes a concession stand read from JSON and posts orders to it. placeOrder sends the order
 * JSON with token-based basic authentication and parses the reply into Receipts.
 * PlaceConcessionOrders runs that call on a background thread behind a cancelable progress dialog
 * and gives the receipt, or null on any exception, to its listener.
 */
package com.weltavel.weltavel.models;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.weltavel.weltavel.helpers.RestfulClient;
import com.weltavel.weltavel.helpers.RestfulClient.RestfulMethod;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Concessions
{
	private String id;
	private String name;
	private String description;
	private String status;
	/**
	 * The JSON keys end in a question mark, so they are mapped explicitly onto these field names.
	 */
	@SerializedName("has_pickup?")
	private boolean has_pickup;
	@SerializedName("has_inseat?")
	private boolean has_inseat;
	@SerializedName("is_merchandise?")
	private boolean is_merchandise;
	
	public static Receipts placeOrder(String concession_id, String token, String json) throws Exception
	{
		// Built with no response class, so the reply is parsed here from getResponse.
		RestfulClient client = new RestfulClient();
		client.setUrl("https://service.example/api/concessions/" + concession_id + "/orders.json");
		client.setBasicAuthentication(token);
		client.setJson(json);
		client.execute(RestfulMethod.POST);
		return new Gson().fromJson(client.getResponse(), Receipts.class);
	}
	
	/**
	 * True only when both are offered. For example, inseat true and pickup false gives false.
	 */
	public boolean needToPrompt()
	{
		return hasInseat() && hasPickup();
	}
	
	public boolean hasInseat()
	{
		return has_inseat;
	}
	
	public boolean hasPickup()
	{
		return has_pickup;
	}
	
	public boolean isMerchandise()
	{
		return is_merchandise;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getName()
	{
		return name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public String getStatus()
	{
		return status;
	}
	
	public String toString()
	{
		return name;
	}
	
	public static class PlaceConcessionOrders extends AsyncTask<String, Integer, Receipts>
	{
		private Activity activity;
		private ProgressDialog loading;
		private OnResultListener resultListener;
		
		public interface OnResultListener
		{
			void onPreExecute();
			void onPostExecute(Receipts receipt);
			void onCancelled();
		}
		
		public PlaceConcessionOrders(Activity act, String concession_id, String token, String json, OnResultListener listener)
		{
			activity = act;
			resultListener = listener;
			execute(concession_id, token, json);
		}
		
		/**
		 * Runs instead of onPostExecute after the dialog's cancel listener calls cancel(true).
		 */
		@Override
		protected void onCancelled()
		{
			resultListener.onCancelled();
			loading.dismiss();
		}

		@Override
		protected void onPreExecute()
		{
			loading = ProgressDialog.show(activity, "", "Loading. Please wait...", true, true, 
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							cancel(true);
						}
					});
		}
		
		@Override
		protected Receipts doInBackground(String... params)
		{
			Receipts receipt;
			try
			{
				// Parameters follow the constructor order: concession id, token, then the order
				// JSON.
				receipt = Concessions.placeOrder(params[0], params[1], params[2]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				receipt = null;
			}

			return receipt;
		}
		
		@Override
		protected void onPostExecute(Receipts receipt)
        {
			resultListener.onPostExecute(receipt);
			loading.dismiss();
        }
	}
}
