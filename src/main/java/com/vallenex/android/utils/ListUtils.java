package com.vallenex.android.utils;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvList;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class provides utility functions for {@link ItvList}s of {@link ItvCommonObject}s.
 *
 */
public class ListUtils {

    /**
     * Combines several {@link ItvList}s of {@link ItvCommonObject}s into one list in round-robin order.<br>
     * For example, combining the lists <code>[a, b, c]</code>, <code>[1, 2, 3]</code>, <code>[I, II, III]</code>
     * with a group size of 3 will return <code>[a, b, c, 1, 2, 3, I, II, III]</code>
     * @param preGroupSize  the number of objects to be taken from each list at one go.
     * @param lists  the lists to be merged into one list.
     * @return  an {@link ItvList} of <code>ItvCommonObject</code>s, containing all objects from all lists in arguments.
     */
    @SuppressWarnings("unchecked")
    public static ItvList<ItvCommonObject> combineLists( int preGroupSize, ItvList<ItvCommonObject>... lists ) {
        ItvList<ItvCommonObject> result;
        int listsCount = lists.length;

        // A single list is returned as-is, not copied, and preGroupSize is ignored.
        if ( listsCount == 1 )
            result = lists[0];
        else {
            result = new ItvList<ItvCommonObject>();
            ArrayList<Iterator<ItvCommonObject>> iterators = new ArrayList<Iterator<ItvCommonObject>>( listsCount );

            int sum = 0;
            for ( int i=0; i<listsCount; i++ ) {
                iterators.add( lists[i].iterator() );
                sum += lists[i].size();
            }

            // Loops until every element has been taken. A preGroupSize of 0 or less never adds
            // anything and never exits.
            while ( result.size() < sum ) {
                for ( int i=0; i<listsCount; i++ ) {
                    Iterator<ItvCommonObject> list = iterators.get( i );
                    // Takes up to preGroupSize items from this list. Exhausted lists are skipped,
                    // so for [a,b,c] and [1] with a size of 2 the result is [a,b,1,c].
                    for ( int j=0; j<preGroupSize; j++ ) {
                        if ( list.hasNext() )
                            result.add( list.next() );
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sorts an {@link ItvList} of {@link ItvCommonObject}s by their type.
     * @param list
     *         an {@link ItvList} of {@link ItvCommonObject} to be sorted.
     * @param types
     *         the types order according to which the list will be sorted: first, all objects of first type will be
     *         listed, second for objects of the second type and so forth.
     * @return  a sorted {@link ItvList}.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E extends ItvCommonObject> ItvList<E> sortListByType( ItvList<E> list, ItvObjectType... types ) {
        ItvList<E> result = new ItvList<E>();
        // Objects whose type is not listed are dropped. A type listed twice adds its objects
        // twice.
        for ( ItvObjectType type : types )
            for ( E obj : list )
                if ( obj.getType() == type )
                    result.add( obj );
        return result;
    }

}
