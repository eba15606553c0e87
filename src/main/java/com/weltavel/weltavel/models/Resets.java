/*
 * Requests a password reset. passwordReset posts the caller's JSON to the service without
 * authentication and returns the Resets object RestfulClient builds, carrying a success flag, a
 * message and any errors. PasswordResets runs that call on a background thread behind a cancelable
 * progress dialog and hands the result, or null after any exception, to its listener.
 */
package com.weltavel.weltavel.models;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.weltavel.weltavel.helpers.RestfulClient;
import com.weltavel.weltavel.helpers.RestfulClient.RestfulMethod;

import java.util.List;

public class Resets
{
	private boolean success;
	private String message;
	private List<String> errors;
	
	public static Resets passwordReset(String json) throws Exception
	{
		RestfulClient client = new RestfulClient("https://service.example/api/password_resets.json", Resets.class);
		client.setJson(json);
		return (Resets) client.execute(RestfulMethod.POST);
	}
	
	public boolean isSuccessful()
	{
		return success;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public List<String> getErrors()
	{
		return errors;
	}
	
	public static class PasswordResets extends AsyncTask<String, Integer, Resets>
	{
		private Activity activity;
		private ProgressDialog loading;
		private OnResultListener resultListener;
		
		public interface OnResultListener
		{
			void onPreExecute();
			void onPostExecute(Resets resets);
			void onCancelled();
		}
		
		public PasswordResets(Activity act, String json, OnResultListener listener)
		{
			activity = act;
			resultListener = listener;
			execute(json);
		}
		
		@Override
		protected void onPreExecute()
		{
			// The dialog takes the place of the listener's onPreExecute. Cancelling it calls
			// cancel(true), so onCancelled runs instead of onPostExecute and dismisses the dialog.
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
		protected void onCancelled()
		{
			resultListener.onCancelled();
			loading.dismiss();
		}

		@Override
		protected Resets doInBackground(String... params)
		{
			Resets reset;
			try
			{
				// Only the first parameter, the JSON body, is used.
				reset = passwordReset(params[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				reset = null;
			}

			return reset;
		}
		
		@Override
		protected void onPostExecute(Resets reset)
        {
			// The listener is called before the dialog is dismissed, and it receives null if the
			// request threw.
			resultListener.onPostExecute(reset);
			loading.dismiss();
        }
	}
}
