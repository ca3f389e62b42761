/*
 * Maps each screen kind to a device class and a fixed type string. findByType turns a type read as
 * text into a constant, and instantiate then builds a configured device object from it.
 * instantiate creates the device reflectively through its no-argument constructor, then sets the
 * identifier, the name and the communicator class on it.
 */
package com.vallenex.android.constants;

import com.vallenex.android.communicators.AbsMSECommunicator;
import com.vallenex.android.stb.ItvAndroidPhoneDevice;
import com.vallenex.android.stb.ItvAndroidTabDevice;
import com.vallenex.android.stb.ItvDummyDevice;
import com.vallenex.android.stb.ItvIpadDevice;
import com.vallenex.android.stb.ItvIphoneDevice;
import com.vallenex.android.stb.ItvPcDevice;
import com.vallenex.android.stb.ItvScreenDevice;
import com.vallenex.android.stb.ItvStbDevice;
import com.vallenex.android.throwables.UnknownScreenTypeException;
import com.vallenex.android.utils.ItvLog;

public enum ItvScreenType {
	STB (ItvStbDevice.class, "STB"),
	IPAD (ItvIpadDevice.class, "IPAD"),
	IPHONE (ItvIphoneDevice.class, "IPHONE"),
	ANDROID_TABLET (ItvAndroidTabDevice.class, "ANDROID_TABLET"),
	ANDROID_PHONE (ItvAndroidPhoneDevice.class, "ANDROID_PHONE"),
	PC (ItvPcDevice.class, "PC"),
	DUMMY (ItvDummyDevice.class, "DUMMY");

	private static final String TAG = ItvScreenType.class.getSimpleName();  

	private Class<?> deviceClass;
	private String typeString;

	private ItvScreenType(Class<?> deviceClass, String typeString) {
		this.deviceClass = deviceClass;
		this.typeString = typeString;
	}

	/**
	 * Returns null when reflection fails with InstantiationException or IllegalAccessException;
	 * the error is only logged, so callers must check the result for null.
	 */
	public ItvScreenDevice instantiate(Object identifier, String name, Class<? extends AbsMSECommunicator> communicator) {
		ItvScreenDevice screen = null;
		try {
			screen = (ItvScreenDevice)deviceClass.newInstance();
			screen.setIdentifier(identifier);
			screen.setName(name);
			screen.setCommunicator(communicator);
		} catch (InstantiationException e) {
			ItvLog.e(TAG, e.toString());
		} catch (IllegalAccessException e) {
			ItvLog.e(TAG, e.toString());
		}
		return screen;
	}
	
	public String getTypeString() {
		return typeString;
	}
	
	/**
	 * Matching against typeString is exact and case-sensitive. A value such as "ipad", or null,
	 * matches no constant and raises UnknownScreenTypeException.
	 */
	public static ItvScreenType findByType(String tipe) throws UnknownScreenTypeException {
		for (ItvScreenType type : ItvScreenType.values()) {
			if (type.getTypeString().equals(tipe)) return type;
		}
		ItvLog.e(TAG, "Unknown device type " + tipe);
		throw new UnknownScreenTypeException(tipe);
	}
}
