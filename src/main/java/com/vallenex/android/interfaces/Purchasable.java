package com.vallenex.android.interfaces;

/**
 * This interface defines the Purchasable model.
 *
 */
public interface Purchasable {

	/**
	 * Returns whether this object is free or not.
	 * 
	 * @return true for free, otherwise not.
	 */
	public boolean isFree();
	
	/**
	 * Returns whether this object is purchased.
	 * 
	 * @return true for purchased, otherwise not.
	 */
	public boolean isPurchased();
	
	/**
	 * Returns the price of this object or 0 if it is not purchasable/not set.
	 * 
	 * @return the price as double.
	 */
	public double getPrice();
	
	/**
	 * Returns a String describing the price for display without the currency sign.
	 * 
	 * @return String containing the price to be displayed without currency sign.
	 */
	public String getPriceString();
	
	/**
	 * Returns the rent time of this object if available in an integer form.
	 * 
	 * @return rent time in integer, -1 if not available
	 */
	public int getRentTime();
}
