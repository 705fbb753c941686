/*
 * Empty JSON type: Jackson sees only public fields, ignores unknown properties when reading and
 * omits default-valued fields when writing.
 */
package org.solveto.lib.spam.manager.spam.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class SpamReport {
}
