/*
 * Keeps fragments grouped by ItemType in one Hashtable, shared app-wide because the class is a
 * Guice singleton. Callers add, clear or read the list for a type. They can also find the
 * WebViewFragment that holds a given web view, or destroy every registered fragment on the UI
 * thread. Adding one fragment appends to that type's list, while adding a whole list replaces it.
 */
package com.midavel.android.fragments;

import android.support.v4.app.Fragment;

import com.midavel.android.AppActivity;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;

import org.apache.cordova.CordovaWebView;

@Singleton
public class Fragments {
	private Hashtable<ItemType, ArrayList<Fragment>> mItems = new Hashtable<ItemType, ArrayList<Fragment>>();
	
	/**
	 * Returns the live table, not a copy, so a caller's changes alter the registry itself.
	 */
	public Hashtable<ItemType, ArrayList<Fragment>> get(){
		return mItems;
	}
	public void addForType(ItemType type, Fragment fragment){
		if(type == null){
			throw new NullPointerException("type");
		}
		if(fragment == null){
			throw new NullPointerException("fragment");
		}
		
		// A list is created only on the first add for a type; later adds append to it, and
		// duplicates are not checked.
		ArrayList<Fragment> list = getForType(type);
		if(list == null){
			list = new ArrayList<Fragment>();
			list.add(fragment);
			mItems.put(type, list);
		}
		else{
			list.add(fragment);
		}
	}
	public void addForType(ItemType type, ArrayList<Fragment> fragments){
		if(type == null){
			throw new NullPointerException("type");
		}
		if(fragments == null){
			throw new NullPointerException("fragments");
		}
		
		// Replaces any list already stored for the type. The caller's own list object is stored,
		// so its later changes show here.
		mItems.put(type, fragments);
	}
		
	public void clearForType(ItemType type){
		if(type == null){
			throw new NullPointerException("type");
		}
		ArrayList<Fragment> list = getForType(type);
		if(list != null){
			// Empties the list in place; the type stays mapped, so getForType then returns an
			// empty list rather than null.
			list.clear();
		}
	}
	
	public ArrayList<Fragment> getForType(ItemType type){
		if(type == null){
			throw new NullPointerException("type");
		}
		// Null when nothing was ever added for this type.
		return mItems.get(type);
	}
	
	/**
	 * Scans every type's list in the table's iteration order and returns the first WebViewFragment
	 * whose web view equals the argument, or null if none matches.
	 */
	public WebViewFragment getForWebView(CordovaWebView web){
		Collection<ArrayList<Fragment>> fragments = mItems.values();
		for(ArrayList<Fragment> item: fragments){
			for(Fragment f: item){
				if(f instanceof WebViewFragment){
					WebViewFragment bxfm = (WebViewFragment) f;
					WebView w = bxfm.getWeb();					
					if(w != null && w.equals(web)){
						return bxfm;
					}
				}
			}
		}
		return null;
	}
	
	public WebViewFragment getForWebView(WebView web){
		Collection<ArrayList<Fragment>> fragments = mItems.values();
		for(ArrayList<Fragment> item: fragments){
			for(Fragment f: item){
				if(f instanceof WebViewFragment){
					WebViewFragment bxfm = (WebViewFragment) f;
					WebView w = bxfm.getWeb();
					if(w != null && w.equals(web)){
						return bxfm;
					}
				}
			}
		}
		return null;
	}
	
	public void removeAllFragments(){
		// Runs later on the UI thread, so the fragments are still registered when this method
		// returns.
		AppActivity.instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Collection<ArrayList<Fragment>> fragments = mItems.values();
				for(ArrayList<Fragment> item: fragments){
					// iterate over a copy so the original list can be modified
					ArrayList<Fragment> itemCopy = (ArrayList<Fragment>) item.clone();
					for(Fragment f: itemCopy){
						// Each fragment's view is torn down before it is removed. The type keys
						// stay mapped to now-empty lists.
						f.onDestroyView();
						if(f != null) item.remove(f);					
					}
				}
			}
		});
	}
	
	public enum ItemType {
		LEFT,
		RIGHT,
		TOP,
		Pager
	}
}
