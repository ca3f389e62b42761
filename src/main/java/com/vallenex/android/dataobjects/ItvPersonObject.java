package com.vallenex.android.dataobjects;

import com.vallenex.android.interfaces.PersonDetails;

/**   The object is used for actors and directors, in order to differentiate them from texts and other string type data.
*/
public class ItvPersonObject extends ItvCommonObject implements PersonDetails {


    /**
     * This field hides the parent's description, so getDescription below ignores parental
     * restriction.
     */
    private String description;
    private String placeOfBirth;
    private String dateOfBirth;

    /**
     * Creates an empty object.
     */
    public ItvPersonObject(){
        super();
        this.description = "";
        this.placeOfBirth = "";
        this.dateOfBirth = "";
    }
    
    /**
     * Creates a full object, with the given JSONObject.
     * @param jsonObject the {@link ItvObject} used for retrieving the values for generating the object
     * 
     */
    public ItvPersonObject(ItvObject jsonObject){
        super(jsonObject);
        // A missing key gives "", not null.
        this.description = jsonObject.getString("description");
        this.placeOfBirth = jsonObject.getString("placeOfBirth");
        this.dateOfBirth = jsonObject.getString("dateOfBirth");
    }

    @Override
    public String getDescription(){
        return this.description;
    }

    @Override
    public String getPlaceOfBirth() {
        return this.placeOfBirth;
    }

    @Override
    public String getDateOfBirth() {
        return this.dateOfBirth;
    }
}
