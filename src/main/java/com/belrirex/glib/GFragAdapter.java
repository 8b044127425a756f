/*
 * A pager adapter over (title, fragment) pairs: getItem returns the fragment, getPageTitle returns
 * the title and getCount returns the list size, or 0 for a null list. The list is held by
 * reference, so the caller and removeAllfragments share it.
 */
package com.belrirex.glib;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Pair;

import java.util.List;

public class GFragAdapter extends FragmentPagerAdapter
{
	private final List<Pair<String, Fragment>> _fragments;
	private final FragmentManager _fm;
	
	public GFragAdapter(FragmentManager fm, List<Pair<String, Fragment>> fragments)
	{
		super(fm);
		this._fragments = fragments;
		_fm = fm;
	}

	@Override
	public Fragment getItem(int position)
	{
		return _fragments.get(position).second;
	}

	@Override
	public int getCount() 
	{
		return (_fragments == null) ? 0 : _fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) 
	{
		return _fragments.get(position).first;
	}
	
	/**
	 * Commits one removal transaction per fragment, then empties the shared list and calls
	 * notifyDataSetChanged so the pager sees zero pages.
	 */
	public void removeAllfragments()
	{
		if(_fragments != null)
		{
			for(Pair<String, Fragment> page : _fragments)
			{
				_fm.beginTransaction().remove(page.second).commit();
			}
			_fragments.clear();
			notifyDataSetChanged();
		}
	}
}
