/*
 * Wraps the user account calls to the REST service. The two authenticate overloads send a GET with
 * basic authentication built from either a token or an email and password, and edit sends a PUT
 * with a JSON body to the user's own resource. Each returns the object RestfulClient builds for
 * Authentication, whose fields carry the success flag, id, user, errors, cards and credits. The
 * nested Authenticate and Edit tasks run these calls off the UI thread. They start themselves from
 * their constructors, show a cancelable progress dialog, and hand the result, or null after any
 * exception, to an OnResultListener.
 */
package com.weltavel.weltavel.models;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.weltavel.weltavel.helpers.RestfulClient;
import com.weltavel.weltavel.helpers.RestfulClient.RestfulMethod;

import java.util.List;

public class Authentication
{
	private boolean success;
	private String id;
	private Users user;
	private List<String> errors;
	private List<Cards> credit_cards;
	private List<Credits> credits;
	
	// Authenticate with a token
	public static Authentication authenticate(String token) throws Exception
	{
		// The cast relies on RestfulClient building an instance of the class passed here, so the
		// class argument and the cast must stay in step.
		RestfulClient client = new RestfulClient("https://service.example/api/users/authenticate.json", Authentication.class);
		client.setBasicAuthentication(token);
		return (Authentication) client.execute(RestfulMethod.GET);
	}
	
	// Authenticate with username and password
	public static Authentication authenticate(String email, String password) throws Exception
	{
		RestfulClient client = new RestfulClient("https://service.example/api/users/authenticate.json", Authentication.class);
		client.setBasicAuthentication(email, password);
		return (Authentication) client.execute(RestfulMethod.GET);
	}
	
	public static Authentication edit(String id, String token, String json) throws Exception
	{
		// The id is joined into the path as given, so a null id becomes the text "null" in the
		// URL.
		RestfulClient client = new RestfulClient("https://service.example/api/users/" + id + ".json", Authentication.class);
		client.setBasicAuthentication(token);
		client.setJson(json);
		return (Authentication) client.execute(RestfulMethod.PUT);
	}
	
	public boolean isSuccessful()
	{
		return success;
	}
	
	public String getId()
	{
		return id;
	}
	
	public Users getUser()
	{
		return user;
	}

	public List<String> getErrors()
	{
		return errors;
	}
	
	public List<Cards> getCards()
	{
		return credit_cards;
	}
	
	public List<Credits> getCredits()
	{
		return credits;
	}
	
	// Asynchronous loading of authentication; pass in either a token or username/password
	public static class Authenticate extends AsyncTask<String, Integer, Authentication>
	{
		/**
		 * The activity is needed only to host the progress dialog created in onPreExecute.
		 */
		private Activity activity;
		private ProgressDialog loading;
		private OnResultListener resultListener;
		
		public interface OnResultListener
		{
			void onPreExecute();
			void onPostExecute(Authentication user);
			void onCancelled();
		}
		
		public Authenticate(Activity act, String token, OnResultListener listener)
		{
			activity = act;
			resultListener = listener;
			// Calling execute from the constructor starts the task as soon as it is built, so the
			// caller must not call execute again.
			execute(token);
		}
		
		public Authenticate(Activity act, String email, String pass, OnResultListener listener)
		{
			activity = act;
			resultListener = listener;
			execute(email, pass);
		}
		
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground and does not forward to the listener's
			// onPreExecute. Cancelling the dialog calls cancel(true), which interrupts the
			// background call and routes the finish to onCancelled instead of onPostExecute.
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
		protected Authentication doInBackground(String... params)
		{
			Authentication authentication;
			try
			{
				// One parameter means the token constructor was used, and two mean email and
				// password. For example, new Authenticate(act, "abc", l) yields params {"abc"} and
				// a token GET.
				authentication = (params.length == 1) ? authenticate(params[0]) : authenticate(params[0], params[1]);
			}
			catch (Exception e)
			{
				// Any failure, network or parsing, becomes null, so listeners must check for null
				// before reading the result.
				e.printStackTrace();
				authentication = null;
			}

			return authentication;
		}
		
		@Override
		protected void onPostExecute(Authentication authentication)
        {
			// Runs on the UI thread after a normal finish; the listener is called before the
			// dialog is dismissed.
			resultListener.onPostExecute(authentication);
			loading.dismiss();
        }
	}
	
	public static class Edit extends AsyncTask<String, Integer, Authentication>
	{
		private Activity activity;
		private ProgressDialog loading;
		private OnResultListener resultListener;
		
		public interface OnResultListener
		{
			void onPreExecute();
			void onPostExecute(Authentication auth);
			void onCancelled();
		}
		
		public Edit(Activity act, String id, String token, String json, OnResultListener listener)
		{
			activity = act;
			resultListener = listener;
			execute(id, token, json);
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
		protected void onCancelled()
		{
			resultListener.onCancelled();
			loading.dismiss();
		}

		@Override
		protected Authentication doInBackground(String... params)
		{
			Authentication auth;
			try
			{
				// Parameters arrive in the constructor's order: id, token, then the JSON body.
				auth = edit(params[0], params[1], params[2]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				auth = null;
			}

			return auth;
		}
		
		@Override
		protected void onPostExecute(Authentication auth)
        {
			resultListener.onPostExecute(auth);
			loading.dismiss();
        }
	}
}
