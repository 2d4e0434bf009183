/*
 * Keeps the current page number and its fragment in one shared instance and swaps that fragment
 * into R.id.content_frame. setPage maps a page constant to a new fragment instance, and backPage
 * moves from an edit or detail page to its list page by calling setPage again.
 */
package com.norvavel.postern;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;

public class PageManager
{
	private static PageManager instance = null;
	private int page;
	private Fragment fragment;

	public static final int PAGE_NONE 					= 0;
	public static final int PAGE_IMPORT 				= 1;
	public static final int PAGE_EXPORT					= 2;
	public static final int PAGE_PROXY_CHAIN_LIST 	 	= 3;
	public static final int PAGE_PROXY_CHAIN_EDIT 	 	= 4;
	public static final int PAGE_RULE_LIST				= 5;
	public static final int PAGE_RULE_EDIT				= 6;
	public static final int PAGE_DNS_EDIT				= 7;
	public static final int PAGE_SNIFFER_LIST			= 8;
	public static final int PAGE_SNIFFER_DETAIL			= 9;
	public static final int PAGE_PROXY_GROUP_LIST 	 	= 10;
	public static final int PAGE_PROXY_GROUP_EDIT 	 	= 11;
	public static final int PAGE_HOSTS_LIST				= 12;
	public static final int PAGE_HOSTS_EDIT				= 13;
	
	/**
	 * The instance is created on the first call, and every later caller shares it and its page
	 * state.
	 */
	public static PageManager getPageManager()
	{
		if (instance == null)
		{
			instance = new PageManager();
		}
		return instance;
	}
	
	private PageManager()
	{
		page = PAGE_NONE;
		fragment = null;
	}

	/**
	 * page is stored even when no case matches. For PAGE_NONE, PAGE_EXPORT or an unknown value, no
	 * fragment is created and fragment keeps whatever it held before.
	 */
	public void setPage(Activity activity, int page)
	{
		this.page = page;
		switch (page)
		{
		case PAGE_IMPORT:
			fragment = new ImportFragment();
			break;
		case PAGE_PROXY_CHAIN_LIST:
			fragment = new ProxyFragment();
			break;
		case PAGE_PROXY_CHAIN_EDIT:
			fragment = new ProxyEditFragment();
			break;
		case PAGE_RULE_LIST:
			fragment = new RuleFragment();
			break;
		case PAGE_RULE_EDIT:
			fragment = new RuleEditFragment();
			break;
		case PAGE_DNS_EDIT:
			fragment = new DnsFragment();
			break;
		case PAGE_SNIFFER_LIST:
			fragment = new SnifferFragment();
			break;
		case PAGE_SNIFFER_DETAIL:
			fragment = new SnifferViewFragment();
			break;
		case PAGE_PROXY_GROUP_LIST:
			fragment = new ProxyGroupFragment();
			break;
		case PAGE_PROXY_GROUP_EDIT:
			fragment = new ProxyGroupEditFragment();
			break;
		case PAGE_HOSTS_LIST:
			fragment = new HostsFragment();
			break;
		case PAGE_HOSTS_EDIT:
			fragment = new HostsEditFragment();
			break;
		default:
			break;
		}
		if (fragment != null)
		{
			FragmentManager fragmentManager = activity.getFragmentManager();
			// Replace whatever is in the fragment container with this fragment
			fragmentManager
					.beginTransaction()
					.replace(R.id.content_frame, fragment)
					.commit();
		}
	}
	
	public int getPage()
	{
		return page;
	}
	
	public Fragment getFragment()
	{
		return fragment;
	}
	
	/**
	 * Returns true after moving from one of the five edit or detail pages to its list; for
	 * example, PAGE_RULE_EDIT (6) goes to PAGE_RULE_LIST (5). For any other page it returns false
	 * and changes nothing.
	 */
	public boolean backPage(Activity activity)
	{
		boolean handled = false;
		int backPage = PAGE_NONE;
		if (page == PAGE_PROXY_CHAIN_EDIT)
		{
			backPage = PAGE_PROXY_CHAIN_LIST;
		}
		else if (page == PAGE_RULE_EDIT)
		{
		    backPage = PAGE_RULE_LIST;
		}
		else if (page == PAGE_SNIFFER_DETAIL)
		{
		    backPage = PAGE_SNIFFER_LIST;
		}
		else if (page == PAGE_PROXY_GROUP_EDIT)
        {
            backPage = PAGE_PROXY_GROUP_LIST;
        }
		else if (page == PAGE_HOSTS_EDIT)
		{
			backPage = PAGE_HOSTS_LIST;
		}
		if (backPage != PAGE_NONE)
		{
			setPage(activity, backPage);
			handled = true;
		}
		return handled;
	}
}
