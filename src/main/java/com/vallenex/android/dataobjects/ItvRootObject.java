package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.RootAccessInfo;

import org.json.JSONObject;

public class ItvRootObject extends ItvCommonObject implements RootAccessInfo{

    private String itemBulk;
    private String listBulk;
    private String search;
    private boolean searchable;

    public ItvRootObject(){
        super();
        itemBulk = "";
        listBulk = "";
        search = "";
        searchable = false;
    }

    public ItvRootObject(ItvObjectType type){
        super(type);
        itemBulk = "";
        listBulk = "";
        search = "";
        searchable = false;
    }

    public ItvRootObject(JSONObject jsonObject){
        this(new ItvObject(jsonObject));
    }

    /**
     * Overridden so list building yields ItvRootObject instances.
     */
    protected ItvRootObject parse(ItvObject jsonObject){
        return new ItvRootObject(jsonObject);
    }

    public ItvRootObject(ItvObject jsonObject){
        super(jsonObject);
        this.itemBulk = jsonObject.getString("itemBulk");
        this.listBulk = jsonObject.getString("listBulk");
        // Searchable depends only on whether the key is present, even when its value is empty.
        this.searchable = jsonObject.has("search");
        // A missing key gives "", so getSearch never returns null after parsing.
        this.search = jsonObject.getString("search");
    }

    /**
     * Gets the bulk request URL for the details of all children in a request.
     *
     * @return the URL for the bulk request
     */
    public String getItemBulk() {
        return this.itemBulk;
    }

    /**
     * Gets the bulk request URL for a list of all children in a request.
     * @return the URL for the bulk request.
     */
    public String getListBulk() {
        return this.listBulk;
    }

    public String getSearch() {
        return search;
    }

    /**
     * @return <br>true - if this is a searchable place
     * <br>false - if it's not
     */
    public boolean isSearchable() {
        return searchable;
    }

}
