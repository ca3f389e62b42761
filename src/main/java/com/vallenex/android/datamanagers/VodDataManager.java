/*
 * Holds the video-on-demand catalogue in memory as a process-wide singleton. The singleton is
 * created off the main thread, and only when the follow-up data reports VOD service. The
 * constructor fetches the top-level categories and the VOD root from ItvEdgeManager. Deeper levels
 * are loaded page by page through loadSubCategory and getNextPage, which split each page into
 * leading subcategories and trailing playables and record whether the category's end was reached.
 * upNavigationRootMap links each category to its parent so getRootForCategory can walk up to a
 * top-level category. Details, trailers, thumbnails and purchases are forwarded to ItvEdgeManager,
 * and release empties all state and drops the singleton.
 */
package com.vallenex.android.datamanagers;

import android.content.Context;
import android.os.Looper;
import android.widget.ImageView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.FollowUpData;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.dataobjects.ItvRootObject;
import com.vallenex.android.dataobjects.ItvTrailerObject;
import com.vallenex.android.dataobjects.ItvVodAssetObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.interfaces.LoadableCategory;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every map below is a HashMap keyed by category object, so lookups rely on ItvCommonObject's
 * equals and hashCode.
 */
public class VodDataManager extends AbsDataManager implements LoadableCategory {

    private final static String TAG = VodDataManager.class.getSimpleName();
    /**
     * Set by instantiate and cleared by release; getInstance throws while it is null instead of
     * creating one.
     */
    private static VodDataManager mInstance = null;
    /**
     * First VOD-typed child of the edge root, or null when that fetch failed; it is the parent
     * recorded for every top-level category.
     */
    private ItvRootObject rootObject;


    /**
     * Top-level categories in server order, empty if the fetch failed; the int-based lookups below
     * index into this array.
     */
    private ItvCommonObject[] vodCategories;
    /**
     * Flat list of every known category: the top-level ones plus each subcategory found while
     * paging, searched by getCategoryObject(String).
     */
    private ItvList<ItvCommonObject> categoriesList;

    /**
     * Playables per category, replaced by getSubCategoriesFromList and appended to by getNextPage.
     */
    private HashMap<ItvCommonObject, ItvList<ItvCommonObject>> categoriesDataPlayable;
    /**
     * Subcategories per category; a key being present is what marks a category as already loaded.
     */
    private HashMap<ItvCommonObject, ItvList<ItvCommonObject>> categoriesDataSubCategories;
    /**
     * End-of-category flags; a missing key reads as false in isEndOfCategoryReached.
     */
    private HashMap<ItvCommonObject, Boolean> categoryEndReached;

    /**
     * Child to parent links; top-level categories point at rootObject.
     */
    private HashMap<ItvCommonObject, ItvCommonObject> upNavigationRootMap;

    /**
     * The main-thread check comes first because the constructor calls ItvEdgeManager to fetch
     * categories. Calling this again replaces the existing instance.
     */
    public static void instantiate(FollowUpData followUpData, ItvFusionApp app) throws InstantiationException {
        if ( Looper.myLooper() == Looper.getMainLooper()) {
            throw new InstantiationException( VodDataManager.class.getSimpleName() + " must not be instantiated on the main thread" );
        }
        if ( !followUpData.hasVod() ) {
            throw new InstantiationException( "User has no VOD service" );
        }
        mInstance = new VodDataManager();
        app.setVodManager(mInstance);
    }

    public static VodDataManager getInstance() throws InstantiationException {
        if ( mInstance == null ) {
            throw new InstantiationException(VodDataManager.class.getSimpleName() + " is not instantiated");
        }
        return mInstance;
    }

    public static boolean isInstantiated() {
        return mInstance != null;
    }

    /**
     * Each fetch failure is logged and replaced by an empty array or a null root, so construction
     * still completes with whatever data arrived.
     */
    protected VodDataManager() throws InstantiationException {
        try {
            vodCategories = new ItvList<ItvCommonObject>().createFromJSONArray(
                    ItvEdgeManager.getInstance().getAll(ItvEdgeManager.getInstance().getRootVodObject()),
                    ItvCommonObject.class).toArray();
        } catch (EdgeCommException e) {
            ItvLog.w( TAG, e.toString() );
            vodCategories = new ItvList<ItvCommonObject>().toArray();
        }
        categoriesList = new ItvList<ItvCommonObject>(vodCategories);
        try {
            rootObject = ItvEdgeManager.getInstance().getRoot().getAllWithType(ItvObjectType.VOD).get(0);
        } catch (EdgeCommException e) {
            ItvLog.w( TAG, e.toString() );
            rootObject = null;
        }

        categoriesDataPlayable = new HashMap<ItvCommonObject, ItvList<ItvCommonObject>>();
        categoriesDataSubCategories = new HashMap<ItvCommonObject, ItvList<ItvCommonObject>>();
        categoryEndReached = new HashMap<ItvCommonObject, Boolean>();
        upNavigationRootMap = new HashMap<ItvCommonObject, ItvCommonObject>();
        // Seeding these links is what makes isRootCategory true for the top-level categories.
        for (int i = 0; i < vodCategories.length; i++) {
            upNavigationRootMap.put(vodCategories[i], rootObject);
        }

    }

    @Override
    public void loadSubCategory(ItvCommonObject subCategory) throws EdgeCommException, InstantiationException {
        boolean needToLoadMore;

        if (categoriesDataSubCategories.containsKey(subCategory)) {
            return;
        }

        ItvList<ItvCommonObject> playableSubCategoryList;

        try {
            playableSubCategoryList = new ItvList<ItvCommonObject>().createFromJSONArray(
                    ItvEdgeManager.getInstance().getNextPage(subCategory), ItvCommonObject.class);
        } catch (EdgeCommException e) {
            ItvLog.e( TAG, e.toString() );
            categoryEndReached.put(subCategory, true);
            throw e;
        }

        needToLoadMore = getSubCategoriesFromList(subCategory, playableSubCategoryList);


        while (needToLoadMore) {
            try {
                playableSubCategoryList = new ItvList<ItvCommonObject>().createFromJSONArray(
                        ItvEdgeManager.getInstance().getNextPage(subCategory), ItvCommonObject.class);
            } catch (EdgeCommException e) {
                ItvLog.e( TAG, e.toString() );
                categoryEndReached.put(subCategory, true);
                throw e;
            }
            needToLoadMore = getSubCategoriesFromList(subCategory, playableSubCategoryList);
        }

        // Only the last fetched page counts; fewer than 50 items means the server has nothing
        // further.
        if (playableSubCategoryList.size() < 50) {
            categoryEndReached.put(subCategory, true);
        } else {
            categoryEndReached.put(subCategory, false);
        }

    }

    /**
     * With a non-null rootObject this makes isRootCategory true for the item. With a null root,
     * isRootCategory still returns false.
     */
    public void setAsRootCategory(ItvCommonObject newMenuItem) {
        ItvLog.d(TAG, "Setting root mapping for " + newMenuItem.getTitle() + " to " + (rootObject == null ? null : rootObject.getTitle()));
        upNavigationRootMap.put(newMenuItem, rootObject);
    }

    public void setParentForCategory(ItvCommonObject category, ItvCommonObject parent) {
        ItvLog.d(TAG, "Setting root mapping for " + category.getTitle() + " to " + parent.getTitle());
        upNavigationRootMap.put(category, parent);
    }


    /**
     * Returns null for a category that was never mapped.
     */
    public ItvCommonObject getParentForCategory(ItvCommonObject category) {
        return upNavigationRootMap.get(category);
    }

    /**
     * Walks parent links until it reaches a category whose parent is rootObject. Example: C's
     * parent is B and B's parent is rootObject, so C returns B. A top-level category returns
     * itself, and an unmapped one returns null because its parent lookup is null.
     */
    public ItvCommonObject getRootForCategory(ItvCommonObject category) {
        ItvCommonObject curCategory = category;

        while (!isRootCategory(curCategory)) {
            curCategory = getParentForCategory(curCategory);
            if (curCategory == null) {
                break;
            }
            // Compared by reference; reaching the VOD root itself means no top-level category was
            // found on the chain.
            if (curCategory == rootObject) {
                curCategory = null;
                break;
            }
        }

        return curCategory;
    }

    @Override
    public boolean isRootCategory(ItvCommonObject category) {
        // A category counts as root only when it is mapped and its parent equals the VOD root
        // object. If rootObject is null because the root fetch failed, the mapped parent is null
        // and this returns false.
        return upNavigationRootMap.containsKey(category) && getParentForCategory(category) != null
                && getParentForCategory(category).equals(rootObject);
    }

    /**
     * Only leading CATEGORY items count as subcategories. The first other item stops the scan, and
     * it and everything after it, any categories included, are stored as playables. Example: 30
     * categories then 20 assets gives i = 30, appends 30 subcategories, stores 20 playables and
     * returns false. Only exactly 50 leading categories returns true.
     */
    private boolean getSubCategoriesFromList(ItvCommonObject parentCategory, ItvList<ItvCommonObject> playableSubCategoryList) {
        boolean needToLoadMore;

        int i = 0;
        // Reusing the stored list lets several pages of subcategories accumulate under one parent.
        ItvList<ItvCommonObject> subCategoryList = categoriesDataSubCategories.containsKey(parentCategory)
                ? categoriesDataSubCategories.get(parentCategory) : new ItvList<ItvCommonObject>();
        while (playableSubCategoryList.size() > i && playableSubCategoryList.get(i).getType()==ItvObjectType.CATEGORY) {
            // Adding here lets getCategoryObject(String) find subcategories as well as top-level
            // ones.
            categoriesList.add(playableSubCategoryList.get(i));
            upNavigationRootMap.put(playableSubCategoryList.get(i), parentCategory);
            subCategoryList.add(playableSubCategoryList.get(i));
            i++;
        }
        // Each page adds to the subcategory list kept for this parent.
        categoriesDataSubCategories.put(parentCategory, subCategoryList);

        // a full page of categories means more categories may follow on the next page
        if (i == 50) {
            needToLoadMore = true;
        } else {
            // remaining items are playables
            ItvList<ItvCommonObject> playableAssets = new ItvList<ItvCommonObject>(playableSubCategoryList.subList(i, playableSubCategoryList.size()));
            ItvLog.d(TAG, "Adding " + playableAssets.size() + " playables to " + parentCategory.getTitle());
            categoriesDataPlayable.put(parentCategory, playableAssets);
            needToLoadMore = false;
        }
        return needToLoadMore;
    }

    @Override
    public ItvList<ItvCommonObject> getAllSubCategories(ItvCommonObject rootCategory) {
        return categoriesDataSubCategories.get(rootCategory);
    }

    @Override
    public ItvList<ItvCommonObject> getCategory(ItvCommonObject categoryRoot, boolean includeRestricted) {
        ItvList<ItvCommonObject> mixedList = new ItvList<ItvCommonObject>();

        if (categoriesDataSubCategories.containsKey(categoryRoot)) {
            mixedList.addAll(getAllSubCategories(categoryRoot));
        }
        if (categoriesDataPlayable.containsKey(categoryRoot)) {
            mixedList.addAll(getCategoryPlayables(categoryRoot, includeRestricted));
        }

        return mixedList;
    }


    /**
     * Returns the number of items on the fetched page; 0 means the page was empty.
     */
    public int requestMoreAssets(ItvCommonObject categoryObject) throws EdgeCommException, InstantiationException {
        return getNextPage(categoryObject).size();
    }

    @Override
    public ItvList<ItvCommonObject> getNextPage(ItvCommonObject itvObject) throws EdgeCommException, InstantiationException {
        ItvList<ItvCommonObject> newAssets = new ItvList<ItvCommonObject>().createFromJSONArray(ItvEdgeManager.getInstance().getNextPage(itvObject), ItvCommonObject.class);

        ItvList<ItvCommonObject> baseAssets = categoriesDataPlayable.get(itvObject);
        baseAssets.addAll(newAssets);
        categoriesDataPlayable.put(itvObject, baseAssets);

        if (newAssets.size() < 50) {
            categoryEndReached.put(itvObject, true);
        } else {
            categoryEndReached.put(itvObject, false);
        }
        return newAssets;
    }

    public boolean isEndOfCategoryReached(int categoryIndex) {
        // Delegates to the object overload, so a top-level category that was never loaded
        // returns false.
        return isEndOfCategoryReached(vodCategories[categoryIndex]);
    }

    @Override
    public boolean isEndOfCategoryReached(ItvCommonObject catRoot) {
        if (categoryEndReached.containsKey(catRoot)) {
            return categoryEndReached.get(catRoot);
        } else {
            return false;
        }
    }

    public ItvCommonObject[] getAllCategories() {
        return vodCategories;
    }

    @Override
    public ItvList<ItvCommonObject> getCategoryPlayables(ItvCommonObject categoryObject, boolean loadRestricted) {
        ItvList<ItvCommonObject> filteredPlayables = new ItvList<ItvCommonObject>();
        if (loadRestricted) {
            filteredPlayables.addAll(categoriesDataPlayable.get(categoryObject));
        } else {
            filteredPlayables.addAll(categoriesDataPlayable.get(categoryObject).getAllNonRestricted());
        }
        return filteredPlayables;
    }

    public ItvCommonObject getCategoryObject(int itemPos) {
        return vodCategories[itemPos];
    }

    /**
     * Linear scan over every known category that returns the first uri match. A null uri returns
     * null without scanning.
     */
    public ItvCommonObject getCategoryObject(String uri) {
        if (uri != null) {
            for (ItvCommonObject obj : categoriesList) {
                if (obj.getUri().equals(uri)) {
                    return obj;
                }
            }
        }
        return null;
    }

    private ItvVodAssetObject getDetailedAsset(ItvCommonObject itvObject) throws EdgeCommException, InstantiationException {
        return new ItvVodAssetObject(ItvEdgeManager.getInstance().getDetails(itvObject));
    }


    /**
     * Fetched directly on each call; bundle contents are not cached in the maps above.
     */
    public ItvList<ItvCommonObject> getBundleContents(ItvCommonObject itvObject) throws EdgeCommException, InstantiationException {
        return new ItvList<ItvCommonObject>().createFromJSONArray(ItvEdgeManager.getInstance().getAll(itvObject), ItvCommonObject.class);
    }

    /**
     * Searches only the top-level categories and returns -1 when absent.
     */
    public int findCategory(ItvCommonObject categoryObject) {
        for (int i = 0; i < vodCategories.length; i++) {
            if (categoryObject.equals(vodCategories[i]))
                return i;
        }

        return -1;
    }

    /**
     * Matches by uri. A miss returns 0, which looks the same as a match on the first category.
     */
    public int getCategoryIndexWithRoot(ItvCommonObject itvRootObject) {
        for (int i = 0; i < vodCategories.length; i++)
            if (vodCategories[i].getUri().equals(itvRootObject.getUri()))
                return i;

        return 0;
    }

    /**
     * Matches by exact title, and a miss returns 0 just as in the uri lookup.
     */
    public int getCategoryIndexByName(String categoryTitle) {
        for (int i = 0; i < vodCategories.length; i++)
            if (vodCategories[i].getTitle().equals(categoryTitle))
                return i;

        return 0;
    }

    /**
     * Falls back to the first top-level category when no title matches.
     */
    public ItvCommonObject getCategoryRootByName(String categoryTitle) {
        for (int i = 0; i < vodCategories.length; i++)
            if (vodCategories[i].getTitle().equals(categoryTitle))
                return vodCategories[i];

        return vodCategories[0];
    }

    /**
     * Does nothing when either the object or the view is null.
     */
    public void putThumbnail(ItvCommonObject itvObject, int width, int height, ImageView view) throws InstantiationException {
        if ((itvObject == null) || (view == null)) return;

        ItvEdgeManager.getInstance().getImageManager().displayImage(itvObject, width, height, view);
    }

    /**
     * Fills the vod-purchase.json asset template with the asset's uri and price and sends it
     * through ItvEdgeManager. Any error while reading or parsing the template returns null before
     * a request is sent. The response counts as success unless it carries an errorMessage other
     * than an already-purchased notice. On success the asset's details are fetched again.
     */
    public ItvVodAssetObject purchase(Context context, ItvVodAssetObject playableObject) throws EdgeCommException, InstantiationException {
        JSONObject requestObj = null;
        // prepare the request
        try {
            InputStream is = context.getAssets().open("vod-purchase.json");
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String purchaseJson = new String(buffer, "UTF-8");

            // An empty uri ends the purchase before any request is built.
            if (playableObject.getUri().equals("")) {
                return null;
            }
            purchaseJson = purchaseJson.replace("##contentURI##", playableObject.getUri());
            purchaseJson = purchaseJson.replace("##price##", String.valueOf(playableObject.getPrice()));

            requestObj = new JSONObject(purchaseJson);
        } catch (Exception e) {
            ItvLog.d(TAG, e.toString());
        }

        // Null here means the template step failed and its exception was only logged.
        if (requestObj == null) {
            return null;
        }

        // perform the request
        String response = ItvEdgeManager.getInstance().purchase(requestObj, playableObject.getType(), playableObject.getPlayableId(), false, playableObject.getPrice());
        ItvLog.d(TAG, response);

        // ensure request was successful
        try {
            JSONObject responseJsonObject = new JSONObject(response);
            // any error message other than an already purchased item means that the purchase was unsuccessful
            if (responseJsonObject.has("errorMessage")) {
                JSONObject errorMessageObj = responseJsonObject.getJSONObject("errorMessage");
                String message = errorMessageObj.getString("message");
                // Compared case-insensitively; buying an item already owned is treated as success,
                // so the caller still gets the refreshed asset.
                if (!message.equalsIgnoreCase("ContentItem already purchased")) {
                    return null;
                }
            }
        } catch (JSONException e) {
            ItvLog.e(TAG, "Purchasing failed " + e.toString());
            return null;
        }

        // Returns a newly fetched detailed asset rather than the object passed in, so its
        // purchased state comes from the server.
        return get(playableObject);
    }

    /**
     * Reads the flag held by the given object only; nothing is fetched.
     */
    public boolean isPurchased(ItvVodAssetObject playableObject) {
        return playableObject.isPurchased();
    }

    /**
     * Empties every collection before dropping the singleton, so code still holding the old
     * instance sees empty data. It does nothing when no instance exists.
     */
    static public void release() {
        ItvLog.i( TAG, "Releasing VodDataManager" );
        if ( VodDataManager.isInstantiated() ) {
            mInstance.rootObject = null;
            mInstance.vodCategories = new ItvCommonObject[0];
            mInstance.categoriesDataPlayable.clear();
            mInstance.categoriesDataSubCategories.clear();
            mInstance.categoryEndReached.clear();
            mInstance.upNavigationRootMap.clear();
            mInstance.categoriesList.clear();
            mInstance = null;
        }
    }

    private ItvTrailerObject getTrailerObject(ItvVodAssetObject details) throws EdgeCommException, InstantiationException {
        return new ItvTrailerObject( ItvEdgeManager.getInstance().getTrailer(details));
    }

    /**
     * A null argument returns null without contacting ItvEdgeManager.
     */
    public ItvTrailerObject getTrailer(ItvVodAssetObject details) throws EdgeCommException, InstantiationException {
        return details == null ? null : getTrailerObject(details);
    }

    public ItvRootObject getRoot() {
        return rootObject;
    }

    @Override
    public ItvVodAssetObject get( ItvCommonObject object ) throws EdgeCommException, InstantiationException {
        return object == null ? null : getDetailedAsset(object);
    }

    @Override
    public VodDataManager getManager() throws InstantiationException {
        return getInstance();
    }

    @Override
    public ItvCommonObject parse( ItvObject object ) throws EdgeCommException, InstantiationException {
        ItvCommonObject item = null;
        switch ( ItvObjectType.valueOf( object.getString( "contentType" ) ) ) {
            case ASSET:
                item = new ItvVodAssetObject( object );
                break;
            case BUNDLE:
                item = new ItvVodAssetObject( object );
                ( ( ItvVodAssetObject ) item ).setPlayable( new ItvVodAssetObject( ItvEdgeManager.getInstance().getFirstPlayable( item ) ) );
                break;
            case TRAILER:
                item = new ItvTrailerObject( object );
                break;
            default:
                break;
        }
        return item;
    }
}
