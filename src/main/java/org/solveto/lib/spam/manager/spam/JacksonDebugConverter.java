/*
 * Converts Retrofit request and response bodies to and from JSON with a Jackson mapper, logging
 * every body text through LogUtils.d. fromBody reads the whole response into a byte array, logs it
 * as text, then parses from a new stream over the same bytes. toBody writes the object to a JSON
 * string, logs it, and wraps it as UTF-8 bytes. The mapper skips JSON fields the target type does
 * not declare.
 */
package org.solveto.lib.spam.manager.spam;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.solveto.lib.spam.util.LogUtils;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

public class JacksonDebugConverter implements Converter {
    static final String TAG = "JacksonDebugConverter";
    
    /**
     * Used in both directions and configured once in the constructor.
     */
    private final ObjectMapper objectMapper;

    private static final String MIME_TYPE = "application/json; charset=UTF-8";

    public JacksonDebugConverter() {
        this(new ObjectMapper());
    }

    /**
     * The given mapper is changed in place by initObjectMapper.
     */
    public JacksonDebugConverter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
        initObjectMapper(objectMapper);
    }

    private void initObjectMapper(ObjectMapper objectMapper) {
        // Unknown JSON fields are skipped instead of failing the whole response.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The body is buffered because its stream is read once; the copy lets the same bytes be logged
     * and then parsed.
     */
    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        String bodyStr = null;
        try {
            InputStream is = body.in();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            IOUtils.copy(is, bos);
            byte[] bytes = bos.toByteArray();
            // Decoded with the platform default charset for logging only; parsing uses the raw
            // bytes.
            bodyStr = new String(bytes);
            LogUtils.d(TAG, bodyStr);

            ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            // constructType keeps generic arguments of the declared return type, such as element
            // types of a list.
            JavaType javaType = objectMapper.getTypeFactory().constructType(type);
            return objectMapper.readValue(bis, javaType);
        } catch (JsonParseException e) {
            // Each failure carries the body text, which is still null if reading failed before the
            // string was built.
            throw new ConversionException(bodyStr, e);
        } catch (JsonMappingException e) {
            throw new ConversionException(bodyStr, e);
        } catch (IOException e) {
            throw new ConversionException(bodyStr, e);
        }
    }

    /**
     * Serialization failures are rethrown as unchecked AssertionError, since this Converter method
     * declares no checked exception.
     */
    @Override
    public TypedOutput toBody(Object object) {
        try {
            String json = objectMapper.writeValueAsString(object);
            LogUtils.d(TAG, json);
            // The bytes are UTF-8, matching the charset declared in MIME_TYPE.
            return new TypedByteArray(MIME_TYPE, json.getBytes("UTF-8"));
        } catch (JsonProcessingException e) {
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e); // Impossible.
        }
    }
}
