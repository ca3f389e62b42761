package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.datamanagers.ParentalControlManager;
import com.vallenex.android.interfaces.CommonInfo;

import org.json.JSONObject;

/**
 * Base data object holding the fields common to all content objects.
 */
public class ItvCommonObject implements CommonInfo, Cloneable{
    
    private static final String TAG = ItvCommonObject.class.getSimpleName();

    protected String title;
    protected ItvObjectType type;
    private String uri;                 /** The URI of the object (e.g., /content/asset/1234) */
    private String thumbnail;           /** The link to the thumbnail image */
    private String children;
    private String description;
    private boolean restricted;         /** false - if not marked as restricted (default) */
    private boolean notAllowedForPlayback;
    private String contentId;
    private String callSign;
    
    private ParentalControlManager.AssetParentalData parentalData;
    protected boolean technicallyPlayable;
    private ParentalControlManager.Response parentalResponse;

    /**
     * Creates an empty object of type {@link ItvObjectType#GENERIC}.
     */
    public ItvCommonObject() {
        this.type = ItvObjectType.GENERIC;
        this.uri = "";
        this.thumbnail = null;
        this.title = "";
        this.children = "";
        this.callSign = "";
        this.contentId = "";
        this.restricted = false;
        this.notAllowedForPlayback = false;        
        // Parental data is built from an empty JSON object, so getRatingData never returns null
        // for an object made without JSON.
        this.parentalData = new ParentalControlManager.AssetParentalData(new JSONObject());
        // Starts with an allowing response, the same default the parsing constructor sets.
        this.parentalResponse = new ParentalControlManager.Response(true, -1L);
        this.technicallyPlayable = true;
    }

    /**
     * Creates an empty object of a given ItvObjecType.
     * @param type the ItvObjectType of the object
     */
    public ItvCommonObject(ItvObjectType type) {
        this();
        this.type = type;
    }
    
    /**
     * Creates a new object from a JSONObject, wrapped in an ItvObject.
     * @param jsonObject the JSONObject the fields are read from
     */
    public ItvCommonObject(JSONObject jsonObject) {
        this(new ItvObject(jsonObject));
    }

    /**
     * Subclasses override this so ItvList.createFromJSONArray can build objects of their own type
     * from a blank instance made by newInstance. Such subclasses therefore need a public
     * no-argument constructor.
     */
    protected ItvCommonObject parse(ItvObject object) {
        return new ItvCommonObject(object);
    }

    /**
     * Creates a new object, reading its fields from an ItvObject.
     * @param object the {@link ItvObject} the fields are read from
     */
    public ItvCommonObject(ItvObject object) {
        
         /** set object's type */
        if (!object.getString("contentType").equalsIgnoreCase("")) {
            // getString gives "" for a missing key, so an absent contentType falls through to
            // GENERIC.
            this.type = ItvObjectType.valueOfOpt(object.getString("contentType")); 
        } else {
            this.type = ItvObjectType.GENERIC; 
        }

        this.uri = object.getString("uri");
        // optString gives null for a missing key, so an absent thumbnail stays null rather than
        // "".
        this.thumbnail = object.optString("thumbnail");
        // default thumbnails are dropped
        if(this.thumbnail != null && this.thumbnail.contains("default")){
            // Any link containing "default" anywhere in it is treated as a default thumbnail.
            this.thumbnail = null;
        } 
        this.title = object.getString("title");
        this.children = object.getString("children");
        this.callSign = object.getString("callSign");
        this.contentId = object.getString("contentId");
        
        // The reduced description is preferred. The full description is used when the reduced one
        // is missing or empty, since both cases read as "".
        this.description = object.getString("reducedDescription");
        // if reduced description for this item does not exists
        // set whole description
        if("".equals(description)){
        	this.description = object.getString("description");
        }
        
        
        // Reads parentalLevel.restricted and gives false when either level is missing.
        this.restricted = object.getBoolean("parentalLevel", "restricted");
        // optJSONObject yields null when parentalLevel is absent or not an object.
        this.parentalData = new ParentalControlManager.AssetParentalData(object.getJSON().optJSONObject("parentalLevel"));
        this.parentalResponse = new ParentalControlManager.Response(true, -1L);
        
        // Playable when there is no protocol key at all, or when the protocol is HLS in any letter
        // case.
        this.technicallyPlayable = !object.has("protocol") || object.getString("protocol").equalsIgnoreCase("HLS");
        this.notAllowedForPlayback = false;
    }

    public ParentalControlManager.Response getParentalResponseObject() {
        return parentalResponse;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Gets the object's call sign. For EPGs.
     * @return the call sign of the object
     */
    public String getCallSign() {
        return this.callSign;
    }

    @Override
    public String getUri() {
        return this.uri;
    }

    @Override
    public final String getThumbnail() {
        // While restricted under the current parental settings, the thumbnail reads as null.
        if(isRestricted())
            return null;
        return this.thumbnail;
    }

    @Override
    public final String getTitle() {
        // While restricted, the title reads as null, so callers must handle a null title.
        if(isRestricted())
            return null;
        return this.title;
    }
    
    @Override
    public String getContentId() {
        return this.contentId;
    }

    @Override
    public String getChildren() {
        return this.children;
    }

    public boolean isDetailed() {
        return false;

    }

    /**
     * Converts the object's URI to a string.
     * @return a String representing the object
     */
    @Override
    public String toString() {
        return this.uri;
    }

    public String getDescription(){
        // While restricted, the description reads as an empty string rather than null.
        if(isRestricted())
            return "";
        return this.description;
    }

    @Override
    public int hashCode() {
        // hashCode and equals both depend only on the URI, which keeps them consistent. The URI
        // must therefore be non-null.
        return uri.hashCode();
    }

    /**
     * @return <br>true - if both objects are derived from ItvCommonObject and if their URIs match.
     * <br>false - otherwise
     */
    @Override
    public final boolean equals(Object o){
        // Objects of different subclasses are equal when their URIs match.
        if(!(o instanceof ItvCommonObject))
            return false;
        return getUri().equals(((ItvCommonObject) o).getUri());
    }

    public ItvObjectType getType() {
        return type;
    }

    /**
     * Tests if the object is restricted, according to parental filtering settings, for playback
     * @return <br>true if the object is restricted
     * <br>false if the object is not restricted
     */
    public final boolean isRestricted() {
        // The manager is asked on every call, and the result is not stored in parentalResponse.
        ParentalControlManager.Response response = ParentalControlManager.getInstance().getPermissions(this);
        return !response.isAllowed();
    }
    
    public final boolean isMarkedAsRestricted() {
        // Only the flag read from the JSON, independent of the current parental settings.
        return restricted;
    }

    public boolean isNotAllowedForPlayback() {
        return notAllowedForPlayback;
    }
    
    public final ParentalControlManager.AssetParentalData getRatingData() {
        return parentalData;
    }
    
    public boolean isTechnicallyPlayable() {
        return this.technicallyPlayable;
    }


}
