package com.ixvirio.hotspot;

import java.lang.reflect.Method;

import android.content.Context;

/**
 * Reflection wrapper around android.telephony.TelephonyManager.
 * A value the platform cannot give (no telephony service, a refused or failed call, or an
 * "unknown" answer) is reported as the matching nested exception, or as null for the strings.
 */
public class TelephonyManager
{
    private static final int NETWORK_TYPE_UNKNOWN = android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;
    /** LTE carrier aggregation; the constant is hidden in the SDK. */
    private static final int NETWORK_TYPE_LTE_CA = 19;

    private Class<?> telephonyManager = null;
    private Object manager = null;

    /** The network type is unknown. */
    public static class NetworkTypeUnknownException extends Exception {
        static final long serialVersionUID = 1L;
    }

    /** The phone type is unknown (or there is no phone). */
    public static class PhoneTypeUnknownException extends Exception {
        static final long serialVersionUID = 1L;
    }

    /** The roaming state is unknown. */
    public static class RoamingStateUnknownException extends Exception {
        static final long serialVersionUID = 1L;
    }

    /** The SIM state is unknown. */
    public static class SimStateUnknownException extends Exception {
        static final long serialVersionUID = 1L;
    }

    /**
     * Looks up the platform class and the telephony service of the context.
     * @throws ClassNotFoundException if the class is not found
     */
    public TelephonyManager(Context context) throws ClassNotFoundException
    {
        telephonyManager = Class.forName("android.telephony.TelephonyManager");
        manager = context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /** Calls the platform method without arguments; any failure comes out as an exception. */
    private Object call(String name) throws Exception {
        Method m = telephonyManager.getMethod(name, new Class[0]);
        return m.invoke(manager, new Object[0]);
    }

    private String callString(String name) {
        try {
            return (String) call(name);
        } catch (Exception e) {
            return null;
        }
    }

    private int callInt(String name, int failure) {
        try {
            return ((Integer) call(name)).intValue();
        } catch (Exception e) {
            return failure;
        }
    }

    public boolean isNetworkRoaming() throws RoamingStateUnknownException {
        try {
            return ((Boolean) call("isNetworkRoaming")).booleanValue();
        } catch (Exception e) {
            throw new RoamingStateUnknownException();
        }
    }

    /** @return true on LTE (also LTE carrier aggregation) */
    public boolean isNetworkTypeLTE() throws NetworkTypeUnknownException {
        int type = knownNetworkType();
        return type == android.telephony.TelephonyManager.NETWORK_TYPE_LTE
                || type == NETWORK_TYPE_LTE_CA;
    }

    /** @return true on a network of the GSM family (GSM, UMTS, LTE, NR...), see getRadioTechnology */
    public boolean isNetworkTypeGSM() throws NetworkTypeUnknownException {
        return getRadioTechnology(knownNetworkType()) == 1;
    }

    private int knownNetworkType() throws NetworkTypeUnknownException {
        int type = getNetworkType();
        if (type == NETWORK_TYPE_UNKNOWN) {
            throw new NetworkTypeUnknownException();
        }
        return type;
    }

    public boolean isPhoneTypeGSM() throws PhoneTypeUnknownException {
        int type = callInt("getPhoneType", android.telephony.TelephonyManager.PHONE_TYPE_NONE);
        if (type == android.telephony.TelephonyManager.PHONE_TYPE_NONE) {
            throw new PhoneTypeUnknownException();
        }
        return type == android.telephony.TelephonyManager.PHONE_TYPE_GSM;
    }

    public boolean isSimAbsent() throws SimStateUnknownException {
        int state = callInt("getSimState", android.telephony.TelephonyManager.SIM_STATE_UNKNOWN);
        if (state == android.telephony.TelephonyManager.SIM_STATE_UNKNOWN) {
            throw new SimStateUnknownException();
        }
        return state == android.telephony.TelephonyManager.SIM_STATE_ABSENT;
    }

    /** @return the SIM's operator code (MCC+MNC), or "" when unknown */
    public String getCarrierCode() {
        String code = callString("getSimOperator");
        return (code == null) ? "" : code;
    }

    /** @return the name of the network the phone is registered on, or null */
    public String getNetworkName() {
        return getNetworkOperatorName();
    }

    public String getNetworkOperatorName() {
        return callString("getNetworkOperatorName");
    }

    /** @return the SIM serial number, or null */
    public String getICCID() {
        return callString("getSimSerialNumber");
    }

    /** @return the IMEI or MEID, or null */
    public String getDeviceId() {
        return callString("getDeviceId");
    }

    public String getLine1Number() {
        return callString("getLine1Number");
    }

    /** @return one of the NETWORK_TYPE_* values of android.telephony.TelephonyManager (0 = unknown) */
    public int getNetworkType() {
        return callInt("getNetworkType", NETWORK_TYPE_UNKNOWN);
    }

    /** @return the name of a NETWORK_TYPE_* value, e.g. "LTE"; "UNKNOWN" for others */
    public static String networkTypeToName(int type) {
        switch (type) {
        case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
        case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
        case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
        case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
        case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
        case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
        case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT: return "1xRTT";
        case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
        case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
        case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
        case android.telephony.TelephonyManager.NETWORK_TYPE_IDEN: return "IDEN";
        case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
        case android.telephony.TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
        case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD: return "EHRPD";
        case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPAP";
        case android.telephony.TelephonyManager.NETWORK_TYPE_GSM: return "GSM";
        case android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD_SCDMA";
        case android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
        case NETWORK_TYPE_LTE_CA: return "LTE_CA";
        case android.telephony.TelephonyManager.NETWORK_TYPE_NR: return "NR";
        default: return "UNKNOWN";
        }
    }

    /**
     * @return the radio technology family of a NETWORK_TYPE_* value: 1 = GSM (3GPP: GSM, GPRS,
     *         EDGE, UMTS, HSPA, TD-SCDMA, LTE, NR, IWLAN), 2 = CDMA (CDMA, 1xRTT, EVDO, eHRPD),
     *         0 = unknown or other (iDEN)
     */
    public static int getRadioTechnology(int type) {
        switch (type) {
        case android.telephony.TelephonyManager.NETWORK_TYPE_GPRS:
        case android.telephony.TelephonyManager.NETWORK_TYPE_EDGE:
        case android.telephony.TelephonyManager.NETWORK_TYPE_UMTS:
        case android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA:
        case android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA:
        case android.telephony.TelephonyManager.NETWORK_TYPE_HSPA:
        case android.telephony.TelephonyManager.NETWORK_TYPE_LTE:
        case android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP:
        case android.telephony.TelephonyManager.NETWORK_TYPE_GSM:
        case android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA:
        case android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN:
        case NETWORK_TYPE_LTE_CA:
        case android.telephony.TelephonyManager.NETWORK_TYPE_NR:
            return 1;
        case android.telephony.TelephonyManager.NETWORK_TYPE_CDMA:
        case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0:
        case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A:
        case android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT:
        case android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B:
        case android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD:
            return 2;
        default:
            return 0;
        }
    }
}
