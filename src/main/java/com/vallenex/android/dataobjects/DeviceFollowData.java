package com.vallenex.android.dataobjects;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.Security;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for containing and converting follow up
 * data of the device
 *
 */
public class DeviceFollowData {
	private String deviceName = null;
	private String deviceType = null;
	private String deviceMwArgType;
        /**
         * Read from the build properties when the object is created and never changed afterwards.
         */
        private String deviceBrand = android.os.Build.MANUFACTURER;
	private String macAddress = null;
	/**
	 * Defaults to true until setDhcp says otherwise.
	 */
	private boolean dhcp = true;
	private String devicePlatform = "Android";
	private String version;
	private String platformVersion;
	private String ipAddress;
	private String uuid = null;
	private String deviceModel;
	private String externalIp;
	private String externalPort;
	private String smartCardId;
	private long startDate;
	private boolean status;
	private String clientCasId;
	
	/** Instantiates a new device follow data.
	 * 
	 * @param context the context
	 */
	public DeviceFollowData(Context context){
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "Unknown";
		}
		// Must run before setUuid, because the uuid and clientCasId are derived from whatever MAC
		// address is set here.
		setMacFromContext(context);
		platformVersion = android.os.Build.VERSION.RELEASE;
		ipAddress = null;
		// Runs only once per object in practice: after this, uuid is non-null unless the MAC was
		// null, so a later setMacAddress does not change the uuid.
		setUuid();
		deviceModel = android.os.Build.MODEL;
		externalIp = null;
		externalPort = null;
		smartCardId = android.os.Build.SERIAL;
		startDate = System.currentTimeMillis();
		status = true;
	}
	
	/**
	 * Set the device name.
	 * @param deviceName the device name
	 */
	public void setDeviceName(String deviceName){
		this.deviceName = deviceName;
	}
	
	/**
	 * Get the device name.
	 * 
	 * @return the device name
	 */
	public String getDeviceName(){
		return this.deviceName;
	}

	/**
	 * Get the device type.
	 * 
	 * @return the device type
	 */
	public String getDeviceType() {
		return this.deviceType;
	}
	
	/** 
	 * Sets the device type.
	 * @param type the type of the device 
	 */
	public void setDeviceType(DeviceType type) {
		// The lower-cased enum name is what toJSON reports, for example "android_stb"; the
		// middleware argument is kept separately.
		this.deviceType = type.name().toLowerCase();
		this.deviceMwArgType = type.getMwArg();
	}
        
        /**
	 * Gets the device brand.
	 * 
	 * @return the device brand
	 */
	public String getDeviceBrand(){
		return this.deviceBrand;
	}
	
	
	
	/**
	 * Reads the mac address from a specified interface to the device type.
	 * 
	 * @param ifName the interface name of the readings. 
	 * 
	 * @return true if the interface was readable.
	 * ex.: setMacAddress("wlan0");
	 */
	public boolean setMacAddress(String ifName){
		boolean ok = false;
		try {
			RandomAccessFile f = new RandomAccessFile(
					new File("/sys/class/net/" + ifName,"address"), "r");
			// Reads exactly 17 bytes, the length of a colon-separated MAC such as
			// "aa:bb:cc:dd:ee:ff"; a shorter file throws and leaves the previous MAC unchanged.
			byte[] macD = new byte[17];
			f.readFully(macD, 0, 17);
			f.close();
			macAddress = new String(macD);
			ItvLog.d("MAC_ADDRESS", "MAC address "+macAddress+
					" set successfully from interface "+ifName);
			// Recomputes the uuid only if it is still null; an existing uuid is kept even though
			// the MAC changed.
			this.setUuid();
			ok = true;
		}
		catch (Exception e) {
			ItvLog.w("MAC_ADDRESS", "MAC address unsuccessfuly set from interface "+ifName+ 
					" "+e.toString());
		}
		
		return ok;
	}
	
	/** 
	 * Set mac address to string
	 *
	 * @param mac the mac address to set
	 */
	public void setMacAddresTo(String mac){
		// Unlike setMacAddress, this does not touch uuid or clientCasId.
		this.macAddress =  mac;
	}
	
	
	/**
	 * Gets the mac address.
	 * 
	 * @return the mac address
	 */
	public String getMacAddress(){
		return this.macAddress;	
	}
	
	/** Set the device to DHCP.
	 * @param dhcp true if the device uses DHCP
	 */
	public void setDhcp(boolean dhcp){
		this.dhcp = dhcp;
	}
	
	/**
	 * Checks if is dhcp.
	 * 
	 * @return true, if is dhcp
	 */
	public boolean isDhcp(){
		return dhcp;
	}
	
	/**
	 * Gets the device platform.
	 * 
	 * @return the device platform
	 */
	public String getDevicePlatform(){
		return devicePlatform;
	}

	
	/**
	 * Gets the version.
	 * 
	 * @return the version
	 */
	public String getVersion(){
		return version;
	}
	
	/**
	 * Gets the platform version.
	 * 
	 * @return the platform version
	 */
	public String getPlatformVersion(){
		return platformVersion;
	}
	
	/**
	 * Sets the ip address.
	 * 
	 * @param ip the new ip address
	 */
	public void setIpAddress(String ip){
		
		ipAddress = ip;
	}
	
	/**
	 * Gets the ip address.
	 * 
	 * @return the ip address
	 */
	public String getIpAddress(){
		return ipAddress;
	}
	
	/**
	 * Sets the uuid. if need be generates it from mac address.
	 */
	public String setUuid(){
		// Lazily fills uuid from the current MAC address; clientCasId is Base64 (no line wrap) of
		// the SHA-1 string of that MAC.
		if(uuid == null){
			// TODO decide on an UUID method
			uuid = macAddress;
                        String strMac_SHA1 = Security.Encrypt(uuid, "SHA-1");
                        this.clientCasId = Base64.encodeToString(strMac_SHA1.getBytes(), Base64.NO_WRAP);
		}
		return uuid;
	}
	
	/**
	 * Sets the uuid.
	 * 
	 * @param uuid the new uuid
	 */
	public void setUuid(String uuid){
		// Sets uuid directly and leaves clientCasId as it was.
		this.uuid = uuid;
	}
	
	/**
	 * Gets the uuid.
	 * 
	 * @return the uuid
	 */
	public String getUuid(){
		return uuid;		
	}
	
	/**
	 * Gets the device model.
	 * 
	 * @return the device model
	 */
	public String getDeviceModel(){
		return deviceModel;		
	}
	
	/**
	 * Sets the external ip.
	 * 
	 * @param ip the new external ip
	 */
	public void setExternalIp(String ip){
		externalIp = ip;		
	}
	
	/**
	 * Gets the external ip.
	 * 
	 * @return the external ip
	 */
	public String getExternalIp(){
		return externalIp;
	}
	
	/**
	 * Sets the external port.
	 * 
	 * @param port the new external port
	 */
	public void setExternalPort(String port){
		externalPort = port;
	}
	
	/**
	 * Gets the external port.
	 * 
	 * @return the external port
	 */
	public String getExternalPort(){
		return externalPort;
	}

	/**
	 * Gets the smart card id.
	 * 
	 * @return the smart card id
	 */
	public String getSmartCardId(){
		return smartCardId;
	}
	
	/**
	 * Gets the start date.
	 * 
	 * @return the start date
	 */
	public long getStartDate(){
		return startDate;
	}

	/**
	 * Sets the status.
	 * 
	 * @param status the new status
	 */
	public void setStatus(boolean status){
		this.status = status;
	}
	
	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public boolean getStatus(){
		return status;
	}
	
	/**
	 * Loads all the fields into a JSON object wrapped under "device".
	 * @return JSON object of this
	 */
	public JSONObject toJSON (){
		JSONObject json = new JSONObject();
        JSONObject device = new JSONObject();
        
        try {
            // putOpt skips null values, so unset fields such as deviceName or ipAddress are left
            // out of the JSON rather than sent as null.
            device.putOpt("deviceName", deviceName);
            device.putOpt("deviceType", deviceType);
            device.putOpt("deviceBrand", deviceBrand);
            device.putOpt("MACAddress", macAddress);
            device.putOpt("dhcp", dhcp);
            device.putOpt("devicePlatform", devicePlatform);
            device.putOpt("version", version);
            device.putOpt("platformVersion", platformVersion);
            device.putOpt("IPAddress", ipAddress);
            device.putOpt("uuid", uuid);
            device.putOpt("deviceModel", deviceModel);
            device.putOpt("externalIp", externalIp);
            device.putOpt("externalPort", externalPort);
            device.putOpt("smartCardId", smartCardId);
            device.putOpt("startDate", startDate);
            device.putOpt("status", status);
            device.putOpt("clientCasId", clientCasId);

            // A JSONException leaves the outer object empty or partial; callers get no error.
            json.putOpt("device",device);
        } catch (JSONException e) {

        }
        
		return json;
	}
	
	@Override
	public String toString(){
		return toJSON().toString();
	}
	
	/**
	 * Gets the mw arg of the device type.
	 * 
	 * @return the mw arg of the device type
	 */
	public String getMwArgType(){
		return this.deviceMwArgType;
	}
	
	/** Sets the mac address by using the subscription context.
	 * @param context context to read from 
	 * @return true if successfully read from context
	 */
	public boolean setMacFromContext(Context context){
		boolean ok= false;
		try{

			// Any failure here, including a missing Wi-Fi service, is caught and reported as false
			// rather than thrown.
			WifiManager wifiMan = (WifiManager) context.getSystemService(
					Context.WIFI_SERVICE);
			WifiInfo wifiInf = wifiMan.getConnectionInfo();
			macAddress = wifiInf.getMacAddress();		    
			if (macAddress != null){
				ItvLog.d("MAC_ADDRESS", "MAC address "+macAddress+" set successfully from CONTEXT");
				ok = true;
			}
			else{
				ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
			}
		}catch(Exception e){
			ItvLog.w("MAC_ADDRESS", "MAC address could not be set from CONTEXT");
		}
		return ok;
	}
	
	/**
	 * The Enum DeviceType.
	 */
	public enum DeviceType {
		
		/** The tablet. */
		TABLET("AndroidTablet"),
		/** The phone. */
		PHONE("AndroidPhone"),
		
		/** The android stb. */
		ANDROID_STB("AndroidStb");
		
		private String mwArg;

		DeviceType(String mwArg) {
			this.mwArg = mwArg;
		}
		
		public String getMwArg() {
			return mwArg;
		}
	}

}
