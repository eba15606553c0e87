/*
 * Holds a menu tree read from JSON. show downloads a location's menu file and Gson turns it into a
 * root Category whose categories list holds the child categories, each with its own items. After
 * loading, getItemsByCatalogId sorts the children's items into four lists by catalog name.
 * ShowCategory runs the download on a background thread and forwards its three lifecycle callbacks
 * to the listener, showing no dialog.
 */
package com.weltavel.weltavel.models;

import android.os.AsyncTask;

import com.weltavel.weltavel.helpers.RestfulClient;
import com.weltavel.weltavel.helpers.RestfulClient.RestfulMethod;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Category
{
	/**
	 * The child categories; nested entries reuse this class, so a child may have its own list,
	 * which getItemsByCatalogId does not visit.
	 */
	@SerializedName("categories")
	private ArrayList<Category> categories = new ArrayList<Category>();
	private String name;
	private boolean alcohol;
	private int position;
	private String id;
	private List<Items> items;
	/**
	 * These four lists start empty and are filled only by getItemsByCatalogId.
	 */
	private List<Items> alcoholItems = new ArrayList<>();
	private List<Items> eatItems = new ArrayList<>();
	private List<Items> drinkItems = new ArrayList<>();
	private List<Items> merchandiseItems = new ArrayList<>();
	
	public ArrayList<Category> getCategories()
	{
		return categories;
	}

	public boolean isAlcohol()
	{
		return alcohol;
	}

	public int getPosition()
	{
		return position;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public List<Items> getItems()
	{
		return items;
	}
	
	public boolean hasItems()
	{
		// False both when items was never set by the JSON and when it is an empty list.
		return items != null && !items.isEmpty();
	}
	
	public List<Items> getAlcoholItems()
	{
		return alcoholItems;
	}
	
	public List<Items> getDrinkItems()
	{
		return drinkItems;
	}
	
	public List<Items> getEatItems()
	{
		return eatItems;
	}
	
	public List<Items> getMerchandiseItems()
	{
		return merchandiseItems;
	}
	

	@Override
	public String toString()
	{
		return "Category{" +
				"name='" + name + '\'' +
				", alcohol=" + alcohol +
				", position=" + position +
				", items=" + items +
				'}';
	}

	public static Category show(String concessionId) throws Exception
	{
		RestfulClient client = new RestfulClient("https://s3.amazonaws.com/menus.example/locations/" + concessionId + "/menu.json", Category.class);
		// The value execute returns is not used; the raw response text is parsed again with Gson.
		client.execute(RestfulMethod.GET);
		return new Gson().fromJson(client.getResponse(), Category.class);
	}

	/**
	 * Walks one level only: the child categories, not this category's own items. Matching is exact
	 * and case-sensitive against the Items constants, so a catalog of "eat" lands in no list, and
	 * null, empty or unknown catalogs are skipped. The lists are not cleared first, so each call
	 * appends the items again.
	 */
	public void getItemsByCatalogId()
	{
		String catalogId;
		for (int i = 0; i < categories.size(); i++)
		{
			List<Items> categoryItems = categories.get(i).getItems();
			for (Items item : categoryItems)
			{
				catalogId = item.getCatalog();
				if (catalogId == null || catalogId.isEmpty())
					continue;

				if (catalogId.equals(Items.CATALOG_ALCOHOL))
				{
					alcoholItems.add(item);
				}
				else if (catalogId.equals(Items.CATALOG_DRINK))
				{
					drinkItems.add(item);
				}
				else if (catalogId.equals(Items.CATALOG_EAT))
				{
					eatItems.add(item);
				}
				else if (catalogId.equals(Items.CATALOG_MERCHANDISE))
				{
					merchandiseItems.add(item);
				}
			}
		}
	}

	public static class ShowCategory extends AsyncTask<String, Integer, Category>
	{
		private OnResultListener resultListener;

		public interface OnResultListener
		{
			void onPreExecute();
			void onPostExecute(Category category);
			void onCancelled();
		}

		public ShowCategory(String concessionId, OnResultListener listener)
		{
			resultListener = listener;
			// Starts on construction; onPreExecute then forwards to the listener on the UI thread
			// before the download begins.
			execute(concessionId);
		}

		@Override
		protected void onPreExecute()
		{
			resultListener.onPreExecute();
		}

		@Override
		protected void onCancelled()
		{
			resultListener.onCancelled();
		}

		@Override
		protected Category doInBackground(String... params)
		{
			Category category;
			try
			{
				// Exceptions become null, and that null reaches the listener's onPostExecute.
				category = show(params[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				category = null;
			}
			return category;
		}

		@Override
		protected void onPostExecute(Category category)
		{
			resultListener.onPostExecute(category);
		}
	}
}
