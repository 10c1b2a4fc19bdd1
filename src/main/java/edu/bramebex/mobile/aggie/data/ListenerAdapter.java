package edu.bramebex.mobile.aggie.data;

import java.util.List;

/**
 * Subclasses must still implement onError; both result callbacks default to doing nothing.
 */
public abstract class ListenerAdapter<T> implements ResultListener<T>{
	
	@Override
	public void onItemsLoaded(List<T> resultList) {}
	@Override
	public void onItemLoaded(T result){}
}
