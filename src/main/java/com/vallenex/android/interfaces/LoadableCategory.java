package com.vallenex.android.interfaces;

import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.throwables.EdgeCommException;

/**
 * This interface defines methods to be used by an object which needs to load categories during its lifetime.
 *
 */
public interface LoadableCategory {

	/**
	 * Loads all sub categories of the specified root category. This method will result in blocking the calling thread
	 * for a certain amount of time so it should be called from a background thread. If for some reason the loading of the
	 * sub categories fails, an exception will be thrown.
	 * 
	 * @param rootCategory the root category object
	 * @throws EdgeCommException is thrown when some error occurs while performing the request to the backend.
	 * @throws InstantiationException is thrown when one of the required parameters are not set.
	 */
	public void loadSubCategory(ItvCommonObject rootCategory) throws EdgeCommException, InstantiationException;
	
	/**
	 * Returns all sub categories of the specified root category if there are any. This method is not guaranteed to return any results
	 * if it was called prior a successful load of the sub categories from the loadSubCategory() method.
	 * 
	 * @param rootCategory the root category object
	 * @return A list containing all sub categories of the specified root category, null otherwise.
	 */
	public ItvList<ItvCommonObject> getAllSubCategories(ItvCommonObject rootCategory);
	
	/**
	 * Returns true if the specified root category is the root category of the hierarchy, false otherwise.
	 * 
	 * @param rootCategory an {@link ItvCommonObject}
	 * @return true for root category, false otherwise.
	 */
	public boolean isRootCategory(ItvCommonObject rootCategory);
	
	/**
	 * Returns the category list for the corresponding {@link ItvCommonObject}. Also, the client can request for a forceRefresh at any time.
	 * 
	 * @param caller an {@link ItvCommonObject} representing a TV or VOD category.
	 * @param forceRefresh set to true if client needs to request for forced refresh.
	 * @return the {@link ItvCommonObject}'s category list.
	 */
	public ItvList<? extends ItvCommonObject> getCategory(ItvCommonObject caller, boolean forceRefresh);
	
	/**
	 * Returns all {@link Playable}s of a specific category if there are any.
	 * This method is not guaranteed to return any results
	 * if it was called prior a successful load of the sub category from the loadSubCategory() method.
	 * 
	 * @param rootCategory an {@link ItvCommonObject} representing a category
	 * @param refresh set to true to request for a forced refresh.
	 * @return if success, the {@link ItvList} containing the {@link Playable}s, otherwise nothing.
	 */
	public ItvList<? extends ItvCommonObject> getCategoryPlayables(ItvCommonObject rootCategory, boolean refresh);
	
	/**
	 * Returns the next page of the specified category. This method will result in blocking the calling thread
	 * for a certain amount of time so it should be called from a background thread. If for some reason the loading of the
	 * next page fails, an exception will be thrown.
	 * If there is only one page to the category then no loading will occur when this method is called.
	 * 
	 * @throws EdgeCommException is thrown when some error occurs while performing the request to the backend.
	 * @throws InstantiationException is thrown when one of the required parameters are not set.
	 */
	public ItvList<ItvCommonObject> getNextPage(ItvCommonObject category) throws EdgeCommException, InstantiationException;
	
	/**
	 * Returns whether the end of the specified category has been reached. If the category has only one page,
	 * this method will return true, if there are more pages it will return false until the last page has 
	 * been loaded after a consecutive number of calls to the getNextPage(ItvCommonObject) method.
	 * 
	 * @return true if the end of the category has been reached, false otherwise.
	 */
	public boolean isEndOfCategoryReached(ItvCommonObject category);
}
