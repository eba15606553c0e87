/*
 * Reads app version data from the service: a top-level android string and a nested versions object
 * with the must-update value, version code and version name. get blocks on RestfulClient. The Get
 * task runs it off the UI thread and hands the result, or null on failure, to its listener.
 */
package com.weltavel.weltavel.models;

import android.os.AsyncTask;

import com.weltavel.weltavel.helpers.RestfulClient;

public class Versions 
{
	private String android;
	private Version versions;

	public class Version 
	{
		private int android_must_update;
		private int android_version_code;
		private String android_version_name;

		/**
		 * Returns android_must_update as the raw int read from the JSON, not as a boolean.
		 */
		public int requiresUpdate() 
		{
			return this.android_must_update;
		}
		
		public int getVersionCode() 
		{
			return this.android_version_code;
		}
		
		public String getVersionName() 
		{
			return this.android_version_name;
		}
	}
	
	public static Versions get() throws Exception
	{
		String url = "https://service.example/version.json?";
		RestfulClient api = new RestfulClient(url, Versions.class);
		Versions versions = (Versions) api.execute(RestfulClient.RestfulMethod.GET);
		return versions;
	}
	
	public String getAndroidVersion()
	{
		return this.android;
	}
	
	public Version getVersion()
	{
		return this.versions;
	}

	public static class Get extends AsyncTask<String, Integer, Versions>
	{
		private OnResultListener resultListener;
		
		public interface OnResultListener
		{
			public void onPreExecute();
			public void onPostExecute(Versions version);
			public void onCancelled();
		}
	
		/**
		 * Starts at once with no arguments, so it must be built on the UI thread; it shows no
		 * dialog.
		 */
		public Get(OnResultListener resultListener)
		{
			this.resultListener = resultListener;
			this.execute();
		}
		
		@Override
		protected void onCancelled()
		{
			this.resultListener.onCancelled();
		}

		@Override
		protected Versions doInBackground(String... params)
		{
			Versions version = null;
			try
			{
				version = Versions.get();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return version;
		}

		@Override
		protected void onPostExecute(Versions version)
		{
			this.resultListener.onPostExecute(version);
		}
	}
}
