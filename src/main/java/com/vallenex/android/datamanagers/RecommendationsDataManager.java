/*
 * Serves recommendation data as a loadable category, with one fixed root for general VOD
 * recommendations and per-asset recommendation lists fetched as page 0 from the edge manager. The
 * constructor reads the recommendations path and time threshold from FollowUpData, keeps the path
 * up to and including its last slash as a base URI, and builds root categories by filling
 * placeholders in a JSON template. One sub-category slot holds a synthetic last-seen-asset entry
 * whose URI is the base plus the asset id; it is exposed only after setLastSeenAsset or
 * initializeLastSeenAsset succeeds. Callers must use instantiate before getInstance, and
 * loadSubCategory or loadRecommendations before reading playables.
 */
package com.vallenex.android.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.dataobjects.ItvPlayableObject;
import com.vallenex.android.dataobjects.ItvRatedObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.throwables.EdgeCommException;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsDataManager extends AbsDataManager implements LoadableCategory
{

  /**
   * Singleton set by instantiate and cleared by release; getInstance throws while it is null.
   */
  private static RecommendationsDataManager mInstance = null;

  private static final String TAG = RecommendationsDataManager.class.getSimpleName();

  /**
   * Both URI placeholders receive the same value, so uri and children always match; contentId is
   * fixed at -1.
   */
  private static final String RECO_ROOT = "{\"uri\":\"##RECOMENDATIONS_URI##\", \"contentType\":\"RECOMMENDATION\"," +
      "\"children\":\"##RECOMENDATIONS_URI##\"," +
      "\"title\":\"##RECOMENDATIONS_TITLE##\", \"contentId\":\"-1\"}";

  private final ItvCommonObject ROOT_VOD_RECOMMENDATIONS;
  /**
   * Base URI ending in a slash; asset ids are appended to it to build per-asset category URIs.
   */
  private String mRecommendationsUri;

  private ItvList<ItvRatedObject> vodRecommendations;
  private ItvList<ItvRatedObject> assetRecommendations;
  private ItvList<ItvCommonObject> vodRecoSubCategories;
  /**
   * Read from the recoData key timeThreshold and only handed out through getTimeThreshold.
   */
  private int timeThreshold;

  private String categoryTitle;
  /**
   * Gates both getAllSubCategories and the dummy entry prepended in getCategory.
   */
  private boolean lastSeenAssetSet = false;
  /**
   * Placeholder until a last-seen asset is recorded; always kept at index 0 of
   * vodRecoSubCategories.
   */
  private ItvRatedObject dummyCategory;

  protected RecommendationsDataManager(String recoTitle, String categoryTitle) throws InstantiationException
  {
    try
    {
      mRecommendationsUri = FollowUpData.getInstance().recoData.getString("vodRecommendationsPath");
      timeThreshold = FollowUpData.getInstance().recoData.getInt("timeThreshold");
      // Trims to the last slash, e.g. "reco/vod/main" becomes "reco/vod/"; a path with no slash,
      // or only a leading one at index 0, is kept whole.
      int splitPoint = mRecommendationsUri.lastIndexOf("/");
      if (splitPoint > 0 )
      {
        mRecommendationsUri = mRecommendationsUri.substring(0, splitPoint+1);
      }
      // The root is built from the untrimmed path, so its URI differs from the trimmed base used
      // for asset categories.
      ROOT_VOD_RECOMMENDATIONS = new ItvCommonObject(
          new JSONObject(RECO_ROOT.replaceAll("##RECOMENDATIONS_URI##", FollowUpData.getInstance
              ()
              .recoData.getString("vodRecommendationsPath"))
              .replace("##RECOMENDATIONS_TITLE##", escapeJsonValue(recoTitle))));

    }
    catch (JSONException e)
    {
      // A missing key or malformed template is rethrown as InstantiationException, so instantiate
      // leaves mInstance unchanged.
      throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
    }
    vodRecoSubCategories = new ItvList<ItvCommonObject>();
    this.categoryTitle = categoryTitle;
    dummyCategory = new ItvRatedObject(ItvObjectType.RECOMMENDATION);
    // Slot 0 is reserved up front so createDummyCategory can replace it with set(0, ...).
    vodRecoSubCategories.add(dummyCategory);

  }

  // escapes a value so it can be placed inside a JSON string literal
  private static String escapeJsonValue(String value) {
    String quoted = JSONObject.quote(value);
    // JSONObject.quote wraps its result in double quotes; dropping the first and last character
    // leaves only the escaped content, ready to sit inside the template's own quotes.
    return quoted.substring(1, quoted.length() - 1);
  }

  private void createDummyCategory(String title, int id) throws JSONException {
    // The title becomes categoryTitle, a space, then the asset title; the URI is the base plus the
    // id, e.g. base "reco/vod/" and id 42 give "reco/vod/42".
    dummyCategory = new ItvRatedObject(new JSONObject(RECO_ROOT.replaceAll("##RECOMENDATIONS_URI##", mRecommendationsUri +
        id)
        .replace("##RECOMENDATIONS_TITLE##", escapeJsonValue(categoryTitle + " " + title))));
    vodRecoSubCategories.set(0, dummyCategory);
    // Reached only after the new object is built and stored, so a JSONException leaves the flag
    // and the previous entry untouched.
    lastSeenAssetSet = true;
  }

  public void initializeLastSeenAsset(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String title = prefs.getString("LAST_SEEN_ASSET_TITLE", null);
    // -1 doubles as the no-value marker, so an asset whose id is -1 is never restored.
    int id = prefs.getInt("LAST_SEEN_ASSET_ID", -1);
    if (title != null && id != -1) {
      try {
        createDummyCategory(title, id);
      } catch (JSONException e1) {
        // the previous last-seen asset is kept
      }
    }
  }

  public void setLastSeenAsset(ItvPlayableObject itvPlayableObject) {
    if (itvPlayableObject != null) {
      try {
        createDummyCategory(itvPlayableObject.getTitle(), itvPlayableObject.getPlayableId());
      } catch (JSONException e1) {
        // the previous last-seen asset is kept
      }
    }
  }

  public static void instantiate(String recoTitle, String categoryTitle, ItvFusionApp application) throws InstantiationException
  {
    mInstance = new RecommendationsDataManager(recoTitle, categoryTitle);
    application.setRecommendationsManager(mInstance);
  }

  public static boolean isInstantiated()
  {
    return mInstance != null;
  }

  public static RecommendationsDataManager getInstance() throws InstantiationException
  {
    if (mInstance == null)
    {
      throw new InstantiationException(TAG + " is not instantiated");
    }

    return mInstance;
  }

  public ItvCommonObject getVodRecommendationsRoot()
  {
    return ROOT_VOD_RECOMMENDATIONS;
  }

  @Override
  public void loadSubCategory(ItvCommonObject subCategory) throws EdgeCommException
  {
    try
    {
      // Matches the root with equals here, while isRootCategory and getCategory compare by
      // identity.
      if (subCategory.equals(ROOT_VOD_RECOMMENDATIONS))
      {
        vodRecommendations = new ItvList<ItvRatedObject>()
            .createFromJSONArray(ItvEdgeManager.getInstance().getPage(subCategory, 0), ItvRatedObject
                .class);
      }
      else
      {
        assetRecommendations = new ItvList<ItvRatedObject>()
            .createFromJSONArray(ItvEdgeManager.getInstance().getPage(subCategory, 0), ItvRatedObject
                .class);
      }
    }
    catch (InstantiationException e)
    {
      throw new EdgeCommException(e);
    }
  }

  @Override
  public ItvList<ItvCommonObject> getAllSubCategories(ItvCommonObject category)
  {
    // An empty list hides the sub-category row until a last-seen asset exists.
    return lastSeenAssetSet ? vodRecoSubCategories : new ItvList<ItvCommonObject>();
  }

  @Override
  public ItvList<ItvRatedObject> getCategoryPlayables(ItvCommonObject category, boolean restricted)
  {
    // Builds a new list on each call so callers can change it without touching the cached
    // recommendations; expects the matching list to have been filled by a load call first.
    ItvList<ItvRatedObject> list = new ItvList<ItvRatedObject>();
    if (category.equals(ROOT_VOD_RECOMMENDATIONS))
    {
      list.addAll(vodRecommendations);
    }
    else
    {
      list.addAll(assetRecommendations);
    }

    return list;
  }

  @Override
  public boolean isEndOfCategoryReached(ItvCommonObject category)
  {
    // All data comes from a single page 0 request, so no further pages are offered.
    return true;
  }

  @Override
  public boolean isRootCategory(ItvCommonObject category)
  {
    return category == ROOT_VOD_RECOMMENDATIONS;
  }

  public void loadRecommendations(ItvPlayableObject asset) throws EdgeCommException
  {
    try
    {
      // Builds a throwaway category for this asset from the base URI plus its playable id, titled
      // with the asset title; only its page 0 is requested.
      ItvCommonObject rootCategory = new ItvCommonObject(
          new JSONObject(RECO_ROOT.replace("##RECOMENDATIONS_URI##", mRecommendationsUri + asset.getPlayableId())
              .replace("##RECOMENDATIONS_TITLE##", escapeJsonValue(asset.getTitle()))));

      // Writes the same field that loadSubCategory fills for non-root categories, so whichever
      // load ran last wins.
      assetRecommendations = new ItvList<ItvRatedObject>()
          .createFromJSONArray(ItvEdgeManager.getInstance().getPage(rootCategory, 0), ItvRatedObject
              .class);
    }
    catch (JSONException e)
    {
    }
    catch (InstantiationException e)
    {
      throw new EdgeCommException(e);
    }
  }

  public ItvList<ItvRatedObject> getRecommendations(ItvPlayableObject asset)
  {
    // Ignores the argument and returns whatever the last per-asset load stored.
    return assetRecommendations;
  }

  public int getTimeThreshold() {
    return timeThreshold;
  }

  public static void release()
  {
    // Drops the singleton; isInstantiated reports false until instantiate runs again.
    if (mInstance != null)
    {
      mInstance = null;
    }
  }

  @Override
  public <T extends ItvCommonObject> T get(ItvCommonObject category) throws EdgeCommException {
    return null;
  }

  @Override
  public RecommendationsDataManager getManager() throws InstantiationException {
    return getInstance();
  }

  @Override
  public <T extends ItvCommonObject> T parse(ItvObject object) throws EdgeCommException {
    return null;
  }

  @Override
  public ItvList<ItvCommonObject> getNextPage(ItvCommonObject category) {
    return new ItvList<ItvCommonObject>();
  }

  @Override
  public ItvList<ItvRatedObject> getCategory(ItvCommonObject category, boolean restricted) {
    ItvList<ItvRatedObject> categoryWithPlayables = new ItvList<ItvRatedObject>();
    // Identity check: only the exact object returned by getVodRecommendationsRoot gets the
    // last-seen entry ahead of its playables.
    if (lastSeenAssetSet && category == ROOT_VOD_RECOMMENDATIONS) {
      categoryWithPlayables.add(dummyCategory);
    }
    categoryWithPlayables.addAll(getCategoryPlayables(category, restricted));
    return categoryWithPlayables;
  }

}
