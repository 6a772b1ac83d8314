/*
 * Helpers for penetrate-attribute size limits and rpc id building, shared by the context
 * utilities.
 */
package com.galralia.common.tracer.util;

import com.galralia.common.tracer.PenAttrKeyEnum;
import com.galralia.common.tracer.TracerConfiguration;
import com.galralia.common.tracer.context.AbstractLogContext;

import java.util.Map;

public class TracerUtils {

    /**
     * Predicts the serialized length after the put: a new key adds the key, the value and two
     * separator characters, while an existing key adds only the change in value length. For
     * example, with a serialized length of 20, new key "k" and value "abc" give 20+1+3+2=26, and
     * replacing an existing "abc" with "abcdef" gives 23; either passes when it is at most the
     * max.
     */
    public static boolean checkPenetrateAttributeLength(AbstractLogContext abstractLogContext, String key, String value) {
        int length = abstractLogContext.getSerializedPenetrateAttributes().length();
        if (abstractLogContext.getPenetrateAttribute(key) == null) {
            length = length + key.length() + value.length();
            length = length + "&".length() + "=".length();
        } else {
            length = length + value.length() - abstractLogContext.getPenetrateAttribute(key).length();
        }

        return length <= getPenetrateAttributeMaxLength();
    }

    public static boolean checkPenetrateAttributeLength(AbstractLogContext abstractLogContext, PenAttrKeyEnum key, String value){
        return checkPenetrateAttributeLength(abstractLogContext,key.getName(),value);
    }

    public static int getPenetrateAttributeMaxLength() {
        // Read on every call, so a change to the system property takes effect at once; blank or
        // non-numeric values fall back to the configured constant.
        String tracerPenetrateAttributeMaxLength = System.getProperty(TracerConfiguration.TRACER_PENETRATE_ATTRIBUTE_MAX_LENGTH);
        if(TracerStringUtils.isBlank(tracerPenetrateAttributeMaxLength)){
            return TracerConfiguration.PEN_ATTRS_LENGTH_TRESHOLD;
        }else{
            try {
                return Integer.parseInt(tracerPenetrateAttributeMaxLength);
            }catch (NumberFormatException e){
                return TracerConfiguration.PEN_ATTRS_LENGTH_TRESHOLD;
            }
        }
    }


    public static String appendHostToRpcId(String rpcId, String host) {
        return rpcId + AbstractLogContext.RPC_ID_SEPARATOR + hostToHexString(host);
    }

    /**
     * 从map中获取key对应的String value，如果不存在键值，或者值为null，则返回""
     */
    public static String getEmptyStringIfNull(Map<String, String> map, String key) {
        String value = map.get(key);
        return value == null ? "" : value;
    }

    private static String hostToHexString(String host) {
        // A null host throws NullPointerException; a negative hash code prints as eight hex digits
        // in two's complement.
        return Integer.toHexString(host.hashCode());
    }

}
