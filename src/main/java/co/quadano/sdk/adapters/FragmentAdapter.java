/*
 * Hands out the five WelcomeFragment pages by position, while reporting whatever page count it was
 * built with.
 */
package co.quadano.sdk.adapters;

import android.support.v4.c.ad;
import android.support.v4.c.ai_2;
import android.support.v4.c.am;

import co.quadano.sdk.ui.fragments.WelcomeFragment;

public class FragmentAdapter extends am
{
	private final int count;

	public FragmentAdapter(ai_2 fm,int count)
	{
		super(fm);
		this.count=count;
	}

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public ad getItem(int position)
	{
		// Only a count of 5 maps positions 0-4; any other count, e.g. 3, makes every position
		// return null.
		if (count == 5)
		{
			if (position == 0) return WelcomeFragment.getFirst();
			if (position == 1) return WelcomeFragment.getSecond();
			if (position == 2) return WelcomeFragment.getThird();
			if (position == 3) return WelcomeFragment.getFourth();
			if (position == 4) return WelcomeFragment.getFifth();
		}
		return null;
	}
}
