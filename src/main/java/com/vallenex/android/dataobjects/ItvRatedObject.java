package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;

import org.json.JSONObject;

/**   An object that may carry a star rating.
*/
public class ItvRatedObject extends ItvCommonObject{

    private double rating;
    private boolean rated;

    /**
     * Creates an empty, unrated object. It sets the object type to {@link ItvObjectType#GENERIC}.
     */
    public ItvRatedObject(){
        super();
        rating = 0.0;
        rated = false;
    }
    
    /**
     * Creates an object, whose URI is unknown. The type is set according to the given ItvObjectType.<br> 
     * URI may be set later on.
     * @param type the object's ItvObjectType.
     */
    public ItvRatedObject(ItvObjectType type){
        this();
        this.type = type;
    }
    
    /**
     * Creates an object using the given JSONObject.
     * @param jsonObject the {@link ItvObject} used for retrieving the values for generating the object
     */
    public ItvRatedObject(JSONObject jsonObject){
    	this(new ItvObject(jsonObject));
    }
    
    /** Creates a new rated object from the given ItvObject. */
    protected ItvRatedObject parse(ItvObject jsonObject){
        return new ItvRatedObject(jsonObject);
    }
    
    /**
     * Creates a full object.
     * @param jsonObject the {@link ItvObject} used to create the object
     */
    public ItvRatedObject(ItvObject jsonObject) {
        super(jsonObject);
        // Counted as rated whenever the key is present, even when it holds no stars value.
        this.rated = jsonObject.has("relatedRatings");
        // A missing stars value gives 0.0.
        this.rating = jsonObject.getDouble("relatedRatings", "stars");
    }

    /**
     * Gets the object's rating in stars
     * @return  the object's stars rating
     */
    public double getRating() {
        return this.rating;
    }
    
    /**
     * Check whether an item (i.e. live channel, movie, tv episode) is rated
     *
     * @return true if the object is rated, false if not
     */
    public boolean isRated() {
        return this.rated;
    }

}
