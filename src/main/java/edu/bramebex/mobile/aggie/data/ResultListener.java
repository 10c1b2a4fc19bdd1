/*
 * Callback contract for loads that report either a list of results, a single item, or an error.
 */
package edu.bramebex.mobile.aggie.data;

import java.util.List;

public interface ResultListener<T> {

	public void onError();
	public void onItemsLoaded(List<T> resultList);
	public void onItemLoaded(T result);
	
}
