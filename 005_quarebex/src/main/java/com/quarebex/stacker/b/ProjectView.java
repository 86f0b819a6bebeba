/*
 * Declares what a project view must offer: setters for placement, filter, options, scale, count,
 * index and enabled state; open by file name and resize, each returning a boolean; and reset,
 * refresh and close.
 */
package com.quarebex.stacker.b;

import com.quarebex.stacker.a.d;
import com.quarebex.stacker.a.h;
import com.quarebex.stacker.a.p;
import com.quarebex.stacker.a.y;

import java.awt.Dimension;

public interface ProjectView
	{
	public void reset();

	public void refresh();

	public void setPlacement(h placement);

	public void setFilter(d filter);

	public void setOptions(y options);

	public void setCount(int count);

	public void setIndex(int index);

	public void setEnabled(boolean enabled);

	public void setScale(p scale);

	public boolean open(String filename);

	public boolean resize(Dimension d);

	public void close();

	}
