/*
 * Base for each kind of multiscreen device. Subclasses supply the type, capabilities and icons,
 * while this class holds the identity (a network address, a device id or both, and a name) and two
 * classes chosen at run time. setIdentifier picks the message factory from the kind of identifier,
 * and each create*Command method calls a static method on that factory by reflection to build the
 * outgoing string, returning null on any reflection failure. The communicator class set by
 * setCommunicator feeds isLocal, equals and getCommunicator. equals, hashCode, matches and
 * isPreferedOver compare devices reached through different identifiers or communicators.
 */
package com.vallenex.android.stb;

import com.vallenex.android.communicators.AbsMSECommunicator;
import com.vallenex.android.communicators.MultiScreenCommunicator;
import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.stb.messagefactory.AbsMessageFactory;
import com.vallenex.android.stb.messagefactory.JSONMessageFactory;
import com.vallenex.android.stb.messagefactory.PipeMessageFactory;
import com.vallenex.android.utils.ItvLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;

public abstract class ItvScreenDevice {
    public static enum MessageCommand {
        HELLO,
        DISCOVER,
        REMOTE_KEY,
        PUSH,
        PULL,
        STOP,
        ACK
    }

    /**
     * Features a subclass may list in getCapability; the has*Capability methods search that list.
     */
    public static enum ItvScreenCapability {
        PUSH,
        PULL,
        REMOTE
    }

    private InetAddress mAddress;
    private String mDeviceId;
    private String mName;
    private int mPriority;
    /**
     * A class rather than an instance; getCommunicator resolves it to an object each time it is
     * called.
     */
    private Class<? extends AbsMSECommunicator> mCommunicator;

    public ItvScreenDevice() {
    }

    public abstract ItvScreenType getType();

    public abstract ItvScreenCapability[] getCapability();

    public abstract int getIconRes();

    public abstract int getHighlightedIconRes();

    public abstract int getSelectedIconRes();

    public abstract int getPullIconRes();

    public abstract int getPushIconRes();

    public abstract int getActionBarIconRes();

    /**
     * Factory class whose static new*Message methods build command strings. It is null until
     * setIdentifier or setMessageFactory runs, and every create*Command method dereferences it.
     */
    private Class<? extends AbsMessageFactory> mMessageFactory;

    /**
     * An InetAddress selects the pipe factory and a String device id selects the JSON factory; any
     * other type, or null, changes nothing. Setting one kind later keeps the field set by the
     * other, so a device can carry both, and the last call decides the factory.
     */
    public void setIdentifier(Object o) {
        if (o instanceof InetAddress) {
            mAddress = (InetAddress) o;
            mMessageFactory = PipeMessageFactory.class;
        } else if (o instanceof String) {
            mDeviceId = (String) o;
            mMessageFactory = JSONMessageFactory.class;
        }
    }

    /**
     * Overrides the factory that setIdentifier chose; supportsJSON still looks only at the device
     * id.
     */
    public void setMessageFactory(Class<? extends AbsMessageFactory> factory) {
        mMessageFactory = factory;
    }
    
    public void setCommunicator(Class<? extends AbsMSECommunicator> communicator) {
        mCommunicator = communicator;
    }
    
    /**
     * Local means the communicator is exactly MultiScreenCommunicator, not a subclass of it.
     * setCommunicator must have run first, since a null class here throws NullPointerException.
     */
    public boolean isLocal() {
        return mCommunicator.equals(MultiScreenCommunicator.class);
    }
    
    public Class<? extends AbsMSECommunicator> getCommunicatorClass() {
        return mCommunicator;
    }
    
    /**
     * getDeclaredMethod finds only methods declared on that exact class, and invoke(null) works
     * only for a static method. Reflection failures are logged and then, like a null result,
     * turned into InstantiationException, so callers get either a non-null communicator or that
     * exception.
     */
    public AbsMSECommunicator getCommunicator() throws InstantiationException {
        AbsMSECommunicator communicator = null;
        try {
            communicator =  (AbsMSECommunicator)mCommunicator.getDeclaredMethod("getInstance").invoke(null);
        } catch (NoSuchMethodException e) {
            ItvLog.w(getType().name(), "Failed to obtain communicator" );
        } catch (IllegalArgumentException e) {
            ItvLog.w(getType().name(), "Failed to obtain communicator" );
        } catch (IllegalAccessException e) {
            ItvLog.w(getType().name(), "Failed to obtain communicator" );
        } catch (InvocationTargetException e) {
            ItvLog.w(getType().name(), "Failed to obtain communicator" );
        }
        if (communicator == null) {
            throw new InstantiationException("Communicator retured null, maybe not instantiated");
        }
        return communicator;
    }

    /**
     * A null address is ignored, so any address set earlier is kept.
     */
    public void setAddress(InetAddress address) {
        if (address != null) {
            mAddress = address;
        }
    }

    public InetAddress getAddress() {
        return mAddress;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * The device id wins when both are set; the result is null when neither is.
     */
    public Object getIdentifier() {
        return mDeviceId != null ? mDeviceId : mAddress;
    }

    /**
     * Looks up a static newPushMessage(String, Integer, Integer) on the factory and returns its
     * String result. Lookup or call failures are logged and give null, so callers must check
     * before sending. The pull, stop, remote-key and notification builders below follow the same
     * pattern with their own method names and parameter types.
     */
    public String createPushCommand(String url, Integer position, Integer pageId) {
        String out = null;
        try {
            Method m = mMessageFactory.getDeclaredMethod("newPushMessage", String.class, Integer.class, Integer.class);
            out = (String) m.invoke(null, url, position, pageId);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return out;
    }

    public String createPullCommand(Integer pageId) {

        String out = null;
        try {
            Method m = mMessageFactory.getDeclaredMethod("newPullMessage", Integer.class);
            out = (String) m.invoke(null, pageId);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), e.toString());
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking pull messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return out;
    }

    public String createStopCommand(Integer pageId) {

        String out = null;
        try {
            Method m = mMessageFactory.getDeclaredMethod("newStopMessage", Integer.class);
            out = (String) m.invoke(null, pageId);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking stop messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return out;
    }

    public String createRemoteKeyCommand(ItvScreenRemoteKey key, Integer pageId) {

        String out = null;
        try {
            Method m = mMessageFactory.getDeclaredMethod("newRemoteKeyMessage", ItvScreenRemoteKey.class, Integer.class);
            out = (String) m.invoke(null, key, pageId);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking push messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return out;
    }

    /**
     * status and pageId are passed unchanged to the factory's newNotificationMessage.
     */
    public String createNotificationMessage(Integer status, Integer pageId) {
        String out = null;
        try {
            Method m = mMessageFactory.getDeclaredMethod("newNotificationMessage", Integer.class, Integer.class);
            out = (String) m.invoke(null, status, pageId);
        } catch (NoSuchMethodException e) {
            ItvLog.e(getType().name(), mMessageFactory.getSimpleName() + " seems lacking notification messaging");
        } catch (IllegalArgumentException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (IllegalAccessException e) {
            ItvLog.e(getType().name(), e.toString());
        } catch (InvocationTargetException e) {
            ItvLog.e(getType().name(), e.toString());
        }
        return out;
    }

    public boolean hasCapability(ItvScreenCapability capability) {
        ItvScreenCapability[] caps = getCapability();

        // Linear scan of the array the subclass builds; a null capability gives false, since
        // equals(null) is false.
        for (int i = 0; i < caps.length; ++i) {
            if (caps[i].equals(capability))
                return true;
        }
        return false;
    }

    /**
     * True if the two lists share at least one entry; an empty argument list gives false. Example:
     * a phone listing PUSH and PULL, asked for REMOTE and PULL, returns true when it reaches PULL.
     */
    public boolean hasAnyCapability(ItvScreenCapability... caps) {
        ItvScreenCapability[] device_caps = getCapability();

        for (int i = 0; i < device_caps.length; ++i) {
            for (int j = 0; j < caps.length; ++j) {
                if (device_caps[i].equals(caps[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every requested entry must be present; with no arguments the loop is skipped and the result
     * is true. Example: a phone listing PUSH and PULL, asked for PUSH and REMOTE, finds PUSH and
     * then returns false at REMOTE.
     */
    public boolean hasEveryCapability(ItvScreenCapability... caps) {
        ItvScreenCapability[] device_caps = getCapability();

        for (int j = 0; j < caps.length; ++j) {
            // stays true while caps[j] is missing from the device
            boolean found = true;
            for (int i = 0; i < device_caps.length; ++i) {
                if (caps[j].equals(device_caps[i])) {
                    found = false;
                }
            }
            if (found) {
                return false;
            }
        }

        return true;
    }

    /**
     * True once a String device id has been set, whichever factory is in use.
     */
    public boolean supportsJSON() {
        return mDeviceId != null;
    }

    /**
     * Equal only when identifier, locality and JSON support all agree, so the same identifier held
     * with two different communicators gives two unequal devices. getIdentifier must be non-null
     * here, and both devices need a communicator for isLocal.
     */
    @Override
    public boolean equals(Object o) {
        return (o instanceof ItvScreenDevice)
                && this.getIdentifier().equals(((ItvScreenDevice) o).getIdentifier())
                && this.isLocal() == ((ItvScreenDevice) o).isLocal()
                && this.supportsJSON() == ((ItvScreenDevice) o).supportsJSON();
    }

    @Override
    public String toString() {
        return getType().name() + " : " + mName + " / " + mAddress + " / " + mDeviceId;
    }

    /**
     * Uses only the identifier, which equal devices always share, so the equals and hashCode
     * contract holds.
     */
    @Override
    public int hashCode() {
        return this.getIdentifier().hashCode();
    }

    /**
     * Looser than equals: a shared address or a shared device id is enough, whatever the
     * communicators are. The address is checked first, and a field unset on either side is
     * skipped.
     */
    public boolean matches(ItvScreenDevice o) {
        if (mAddress != null && o.mAddress != null && mAddress.equals(o.mAddress)) {
            ItvLog.d(getType().name(), "Matching address found");
            return true;
        } else if (mDeviceId != null && o.mDeviceId != null && mDeviceId.equals(o.mDeviceId)) {
            ItvLog.d(getType().name(), "Matching deviceId found");
            return true;
        }
        return false;
    }
    
    /**
     * True when both describe the same device and either this one is local while the other is not,
     * or this one has a device id while the other lacks one. Example: a local and a non-local
     * device with the same address and no device id give true one way and false the other way.
     */
    public boolean isPreferedOver(ItvScreenDevice o) {
        return matches(o) && ( ( this.isLocal() && !o.isLocal() ) || ( this.supportsJSON() && !o.supportsJSON() ) );
    }
    
}
