/*
 * Defines the contract for managers that fetch and parse content objects, plus a static entry
 * point that resolves any URL to a typed object. The static get fetches the object through the
 * edge manager, reads its contentType field and hands the object to that type's default manager
 * for parsing.
 */
package com.vallenex.android.datamanagers;

import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.dataobjects.ItvCommonObject;
import com.vallenex.android.dataobjects.ItvObject;
import com.vallenex.android.devicemanagers.ItvEdgeManager;
import com.vallenex.android.throwables.EdgeCommException;

public abstract class AbsDataManager {
	

	public abstract <T extends AbsDataManager> T getManager() throws InstantiationException;
		
	public abstract <T extends ItvCommonObject> T get(ItvCommonObject assetKey) throws EdgeCommException, InstantiationException;
	
	public abstract <T extends ItvCommonObject> T parse(ItvObject object) throws EdgeCommException, InstantiationException;
	
	public static <T extends ItvCommonObject> T get(String url) throws EdgeCommException, InstantiationException {
		ItvObject object = ItvEdgeManager.getInstance().parseObject(ItvEdgeManager.getInstance().getServiceAddress() + url);
		// valueOf throws IllegalArgumentException when contentType names no ItvObjectType
		// constant.
		ItvObjectType type = ItvObjectType.valueOf(object.getString("contentType"));
		return type.getDefaultDataManager().parse(object);
	}
	
}
