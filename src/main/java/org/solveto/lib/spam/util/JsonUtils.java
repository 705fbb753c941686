/*
 * Serializes objects as text JSON or as Smile binary JSON through two shared mappers, and wraps
 * the binary form in URL-safe Base64 for use as a string. Both mappers are configured once in the
 * static block. Reads log the error and return null on failure, while writes throw
 * IllegalArgumentException. toBase64 goes through toBinary, and fromBase64 decodes and then calls
 * the TypeReference version of fromBinary, so the two calls round-trip.
 */
package org.solveto.lib.spam.util;

import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;

import java.io.IOException;

public class JsonUtils {
  static SmileFactory smileFactory = new SmileFactory();
  static ObjectMapper smileMapper = new ObjectMapper(smileFactory);
  static ObjectMapper jsonMapper;
  static {
    jsonMapper = new ObjectMapper();
    // ALL is switched off first and then FIELD is re-enabled at any visibility. As a result,
    // private fields are read and written directly, and getters, setters and creators are not
    // auto-detected.
    jsonMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    jsonMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
    smileMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    smileMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
  }

  public static <T extends Object> T fromJson(String data, Class<T> c) {
    T retval = null;
    try {
      // A malformed document or a type mismatch lands in the catch block and yields null, so the
      // caller cannot tell a failure from a stored JSON null.
      retval = jsonMapper.readValue(data, c);
    } catch (IOException e) {
      Log.d("JsonUtils", "fromJson can't readValue " + data, e);
    }
    return retval;
  }

  public static String toJson(Object obj) {
    try {
      String retval = jsonMapper.writeValueAsString(obj);
      return retval;
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("toJson failed " + obj, e);
    }
  }

  public static <T extends Object> T fromBinary(byte[] data, Class<T> c) {
    T retval = null;
    try {
      retval = smileMapper.readValue(data, c);
    } catch (IOException e) {
      Log.d("JsonUtils", "fromJsonBinary can't readValue", e);
    }
    return retval;
  }

  public static <T extends Object> T fromBase64(String data, TypeReference<T> tr) {
    try {
      // Bad characters or padding make Base64.decode throw IllegalArgumentException. That case is
      // logged and returns null, the same as a parse failure.
      byte[] bdata = Base64.decode(data, Base64.URL_SAFE);
      return fromBinary(bdata, tr);
    } catch (IllegalArgumentException e) {
      Log.d("JsonUtils", "fromJsonBinary can't base64 decode error " + data, e);
      return null;
    }
  }

  public static <T extends Object> T fromBinary(byte[] data, TypeReference<T> tr) {
    T retval = null;
    try {
      retval = smileMapper.readValue(data, tr);
    } catch (IOException e) {
      Log.d("JsonUtils", "fromJsonBinary can't readValue", e);
    }
    return retval;
  }

  public static String toBase64(Object obj) {
    byte[] bdata = toBinary(obj);
    String data = (bdata == null) ? null : Base64.encodeToString(bdata, Base64.URL_SAFE);
    return data;
  }

  public static byte[] toBinary(Object obj) {
    try {
      byte[] retval = smileMapper.writeValueAsBytes(obj);
      return retval;
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException("toJsonBinary failed " + obj, e);
    }
  }

}
