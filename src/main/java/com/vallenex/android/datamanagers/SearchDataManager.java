/*
 * Runs text searches across a set of root searchables and accumulates paged results per root. The
 * root set comes from the edge manager at construction, or is replaced by a single root through
 * setSingleSearch; results and endOfResultsReached are keyed by root and reset together. search
 * stores the query, resets paging and lists, then fetches the first page for each requested root.
 * Later getNextPage calls reuse the stored query and append to the same per-root lists, and a page
 * shorter than 50 items marks that root as finished.
 */
package com.vallenex.android.datamanagers;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.dataobjects.ItvProgramObject;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.util.HashMap;

public class SearchDataManager extends AbsDataManager
{

  /**
   * Shared instance set by instantiate; newInstance builds separate managers that do not replace
   * it.
   */
  private static SearchDataManager mInstance = null;

  private static final String TAG = SearchDataManager.class.getSimpleName();

  private ItvList<ItvRootObject> rootObjectList = new ItvList<ItvRootObject>();
  /**
   * Each root's results accumulated across all pages fetched since the last reset.
   */
  private HashMap<ItvRootObject, ItvList<ItvCommonObject>> results;
  /**
   * Per-root flag, set true once a short page arrives and cleared on every reset.
   */
  private HashMap<ItvRootObject, Boolean> endOfResultsReached;

  private String currentQuery;

  protected SearchDataManager() throws InstantiationException
  {
    rootObjectList.addAll(ItvEdgeManager.getInstance().getRootSearchables());
    results = new HashMap<ItvRootObject, ItvList<ItvCommonObject>>();
    endOfResultsReached = new HashMap<ItvRootObject, Boolean>();
    // Seeds both maps so lookups for a known root do not come back empty before the first search.
    for (ItvRootObject rootObject : rootObjectList)
    {
      results.put(rootObject, new ItvList<ItvCommonObject>());
      endOfResultsReached.put(rootObject, false);
    }
  }

  public static boolean isInstantiated()
  {
    return mInstance != null;
  }

  public static SearchDataManager getInstance() throws InstantiationException
  {
    if (mInstance == null)
    {
      throw new InstantiationException(TAG + " is not instantiated");
    }

    return mInstance;
  }

  public static void instantiate(ItvFusionApp application) throws InstantiationException
  {
    mInstance = new SearchDataManager();
    application.setSearchManager(mInstance);
  }

  public static SearchDataManager newInstance() throws InstantiationException
  {
    return new SearchDataManager();
  }

  public SearchDataManager setSingleSearch(ItvRootObject rootObject)
  {
    // Replaces the list instead of clearing it, so a list returned earlier by getRootObjects still
    // holds the old roots, and the maps keep entries for them too.
    rootObjectList = new ItvList<ItvRootObject>();
    rootObjectList.add(rootObject);
    results.put(rootObject, new ItvList<ItvCommonObject>());
    endOfResultsReached.put(rootObject, false);
    return this;
  }

  private void resetSearch() throws InstantiationException
  {
    ItvLog.d(TAG, "Search reset requested");
    for (ItvRootObject rootObject : rootObjectList)
    {
      // Paging is also reset on the edge manager, so the next request starts again from the first
      // page.
      ItvEdgeManager.getInstance().resetPagingForSearch(rootObject);
      results.put(rootObject, new ItvList<ItvCommonObject>());
      endOfResultsReached.put(rootObject, false);
    }
  }

  public void clear() throws InstantiationException
  {
    resetSearch();
    // Cleared after the reset, so a later getNextPage(root) passes a null query.
    currentQuery = null;
  }

  public HashMap<ItvRootObject, ItvList<ItvCommonObject>> search(String query) throws InstantiationException
  {
    return search(query, rootObjectList);
  }

  public HashMap<ItvRootObject, ItvList<ItvCommonObject>> search(String query, ItvRootObject... roots) throws InstantiationException
  {
    // Only the first vararg is tested: a null there falls back to the current root list.
    return roots[0] == null ? search(query, rootObjectList) : search(query, new ItvList<ItvRootObject>(roots));
  }

  public HashMap<ItvRootObject, ItvList<ItvCommonObject>> search(String query, ItvList<ItvRootObject> roots) throws
          InstantiationException
  {
    currentQuery = query;
    // resetSearch covers only the current roots; the loop repeats the reset for the requested
    // roots, which may lie outside that list.
    resetSearch();
    for (ItvRootObject rootObject : roots)
    {
      ItvEdgeManager.getInstance().resetPagingForSearch(rootObject);
      results.put(rootObject, new ItvList<ItvCommonObject>());
      endOfResultsReached.put(rootObject, false);
      ItvLog.d(TAG, "New result added " + rootObject.getTitle());
      // An empty list was just put for this root, so getNextPage appends to it and this put
      // stores the same page contents again.
      results.put(rootObject, getNextPage(query, rootObject));
    }
    // Returns the live map, which can also hold entries for roots not searched this time.
    return results;
  }

  public boolean isEmpty(ItvRootObject root)
  {
    // Checks the results accumulated across all pages, not just the last page.
    return getSearchResults(root).isEmpty();
  }

  public String getQuery()
  {
     return currentQuery;
  }

  public ItvList<? extends ItvCommonObject> peekSearchResults(ItvRootObject root)
  {
    // Returns the stored list itself, unlike getSearchResults, which copies it.
    return results.get(root);
  }

  public ItvList<ItvCommonObject> getSearchResults(ItvRootObject root)
  {
    return new ItvList<ItvCommonObject>(results.get(root));
  }

  public HashMap<ItvRootObject, ItvList<ItvCommonObject>> getNextPage() throws InstantiationException
  {
    HashMap<ItvRootObject, ItvList<ItvCommonObject>> temp = new HashMap<ItvRootObject, ItvList<ItvCommonObject>>();
    // Covers only the roots currently selected for searching.
    for (ItvRootObject rootObject : rootObjectList)
    {
      temp.put(rootObject, getNextPage(rootObject));
    }
    return temp;
  }

  public ItvList<ItvCommonObject> getNextPage(ItvRootObject root) throws InstantiationException
  {
    return getNextPage(currentQuery, root);
  }

  public ItvList<ItvCommonObject> getNextPage(String query, ItvRootObject root) throws InstantiationException
  {
    ItvList<ItvCommonObject> rawResult = null;
    try
    {
      switch (root.getType())
      {
        case VOD:
          // VOD results are parsed as plain common objects.
          rawResult = new ItvList<ItvCommonObject>().createFromJSONArray(
              ItvEdgeManager.getInstance().getNextSearchPage(query, root), ItvCommonObject.class);
          break;
        case LIVE_TV:
          rawResult = new ItvList<ItvCommonObject>().createFromJSONArray(
              ItvEdgeManager.getInstance().getNextSearchPage(query, root), ItvProgramObject.class);
          // Hands the parsed programs to the EPG manager to set their channels before they are
          // stored.
          EpgDataManager.getInstance().setChannelForProgram(rawResult);
          break;
        default:
          break;
      }
    }
    catch (EdgeCommException e)
    {
      // A failed request is logged and treated as an empty page, which below also marks the root
      // as finished.
      ItvLog.w(TAG, e.toString());
      rawResult = new ItvList<ItvCommonObject>();
    }

    // A known root gets the page appended; an unknown root stores the page list itself as its
    // results.
    if (results.containsKey(root))
      results.get(root).addAll(rawResult);
    else
      results.put(root, rawResult);

    // a page shorter than 50 items is the last one
    if (rawResult.size() < 50)
    {
      // E.g. a full page of 50 leaves the flag false, so one more request is made, which may
      // return 0 items and then sets it.
      endOfResultsReached.put(root, true);
    }
    return rawResult;
  }

  public boolean isEndOfResultsReached(ItvRootObject root)
  {
    // Unboxes the stored flag; roots are seeded with false in the constructor, setSingleSearch and
    // every reset.
    return endOfResultsReached.get(root);
  }

  public boolean isAnySearchable(ItvList<ItvRootObject> rootObjects)
  {
    for(ItvRootObject rootObject : rootObjects)
    {
      // Returns on the first searchable root; an empty list gives false.
      if (rootObject.isSearchable())
      {
        return true;
      }
    }

    return false;
  }

  public ItvList<ItvRootObject> getRootObjects()
  {
    return rootObjectList;
  }

  @Override
  public <T extends ItvCommonObject> T get(ItvCommonObject category)
  {
    return null;
  }

  @Override
  public SearchDataManager getManager()
  {
    // Returns this object rather than the shared instance, so a newInstance copy reports itself.
    return this;
  }

  @Override
  public <T extends ItvCommonObject> T parse(ItvObject object)
  {
    return null;
  }

}
