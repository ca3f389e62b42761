package com.vallenex.android.dataobjects;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**   The generic list of objects used by MTV Data methods.
 * {@link ItvList} is basically a normal ArrayList with added list management functions.
 * {@link ItvList} uses a templated class, which must extend {@link ItvCommonObject}.
*/
public class ItvList<E extends ItvCommonObject> extends ArrayList<E> {

    private static final long serialVersionUID = 3835309256376248672L;
    private final static String TAG = ItvList.class.getSimpleName();

    /***
     * Creates an empty {@link ItvList} with items of the given class type.
     */
    public ItvList() {
    }

    /**
     * Creates a new list, containing the objects in the source list, of the given class type.
     * @param c the given source list
     */
    public ItvList(Collection<? extends E> c) {
        super(c);
    }

    /**
     * Creates a {@link ItvList} of the specified class type, from an array of objects of the generic type.
     * @param array the array to base the list on
     */
    public ItvList(E[] array) {
        for (E asset : array) {
            add(asset);
        }
    }

    /**
     * Creates a list by instantiating any ItvCommonObject derived object from an array in the given JSONArray.
     * Used internally by the ItvList to generate objects of its own type. Not intended for use with other object types.
     * @param jArray the given array
     * @param _class the class used as a template to generate the objects.
     * @return the resulting list
     */
    public ItvList<E> createFromJSONArray(JSONArray jArray, Class<? extends E> _class) {
        // A failing element is logged and skipped, so the list can end up shorter than the array.
        for (int i = 0; i < jArray.length(); i++) {
            try {
                // The class needs an accessible no-argument constructor, otherwise the element is
                // skipped.
                E obj = _class.newInstance();
                // The blank instance only dispatches parse; the object parse returns is what gets
                // added.
                obj = (E)obj.parse(new ItvObject(jArray.getJSONObject(i)));
                add(obj);
            } catch (JSONException e){
                ItvLog.e(TAG, e.toString());
            } catch (InstantiationException e){
                ItvLog.e(TAG, e.toString());
            } catch (IllegalAccessException e){
                ItvLog.e(TAG, e.toString());
            }
        }
        // Elements are appended to this list, which is returned for chaining.
        return this;
    }

    
    /**
     * Scans the objects in a list and returns the last matching URI.<br>
     * <b>Note:</b> There may be multiple objects of the same URI.
     * @param uri the given URI
     * @return The index of the last occurrence where the same URI was found, or -1 if none of the objects have this URI.
     */
    public int indexOfUri(String uri) {
        int index = -1;

        // The whole list is scanned so that the last matching index is kept rather than the first.
        for (int i = 0; i < size(); i++) {
            if (get(i).getUri().equals(uri)) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Gets the index of the last occurrence of the given object.
     * Uses {@link ItvCommonObject#equals(Object)} to compare the objects.
     *
     * @param object the object to look for in the list
     * @return the index of the last occurrence of that object, or -1 if the object didn't appear even once
     */
    public int indexOf(ItvObject object) {
        int index = -1;
        for (int i = 0; i < size(); i++) {
            if (get(i).equals(object)) {
                index = i;
            }
        }
        return index;
    }

    
    /**
     * Searches a list for the first occurrence of an object with a given title.
     * 
     * @param title the given title
     * @return The matching object, or null if there is no occurrence of an object with that title in the list
     */
    public ItvCommonObject getByTitle(String title) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getTitle() != null && get(i).getTitle().equals(title)) {
                return get(i);
            }
        }
        return null;
    }

    /**
     * Converts an ItvList to a simple Java array.
     */
    @Override
    public ItvCommonObject[] toArray() {
    	// Elements are copied in list order into an array of exactly size() entries.
    	ItvCommonObject[] tempArray = new ItvCommonObject[size()];
        for (int i = 0; i < size(); i++){
            tempArray[i] = get(i);
        }
        return tempArray;
    }

    /**
     * Creates an object array, using ItvList.
     * @return the resulting array of {@link ItvCommonObject} objects
     */
    public E[] toCastArray(){
        return (E[]) this.toArray();
    }

    /**
     * Merges lists, while passing only objects of certain categories.
     * @param otherList E list to merge in
     * @param objectTypes the types of modules to be added
     */
    public void addAll(ItvList<E> otherList, ItvObjectType... objectTypes) {
        for (E object : otherList) {
            boolean allowed = false;
            // With no types given, nothing is added.
            for (ItvObjectType type : objectTypes) {
                if (type == object.getType()) {
                    allowed = true;
                    break;
                }
            }
            if (allowed) {
                add(object);
            }
        }
    }

    /**
     * Removes all objects
     * matching [one of] the given type[s].
     * @param objectTypes the given type[s]
     */
    public void removeAllWithType(ItvObjectType... objectTypes) {
        // Removal goes through the iterator, so the list can change during the walk without a
        // ConcurrentModificationException.
        Iterator<E> iterator = iterator();
        while (iterator.hasNext()) {
            E object = iterator.next();
            boolean forbidden = false;
            for (ItvObjectType type : objectTypes) {
                if (type == object.getType()) {
                    forbidden = true;
                    break;
                }
            }
            if (forbidden) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns an ItvList of all objects matching one of the given type[s].
     * @param objectTypes the given module type[s]
     * @return A new ItvList containing all objects from the current ItvList of the given type[s]
     */
    public ItvList<E> getAllWithType(ItvObjectType... objectTypes) {
        ItvList<E> matched = new ItvList<E>();
        for (E object : this) {
            // If a type is listed twice, each matching object is added twice.
            for (ItvObjectType type : objectTypes) {
                if (type == object.getType()) {
                    matched.add(object);
                }
            }
        }
        return matched;
    }

    /**
     * Returns this list as it is; no restriction filtering is applied.
     * @return this ItvList
     */
    public ItvList<E> getAllNonRestricted() {
        return this;
    }

    /**
     * Inserts each item of the given list before the first item of this list that compares greater than it.
     * Items that do not compare less than any item of this list are not added.
     *
     * @param addedList the other sorted ItvList used to articulate the new list
     * @param comparator the comparator used to merge the ItvLists.
     */
     public ItvList<E> accumulate(List<E> addedList, Comparator<E> comparator) {
        // An item that is greater than or equal to every item here is dropped, and an empty list
        // accepts nothing. For example, adding 5 to [1, 3] leaves [1, 3].
        for (E object : addedList) {
            for (E subjectObject : this) {
                if (comparator.compare(object, subjectObject) < 0) {
                    // indexOf matches through equals, that is by URI, so the item lands before the
                    // first element with the same URI as subjectObject.
                    add(indexOf(subjectObject), object);
                    // Breaking right after the insert stops the loop over this list before the
                    // change could upset its iterator.
                    break;
                }
            }
        }
        return this;
    }
}
