/*
 * Jackson-bound body holding one package name under the JSON key "package". Only public fields are
 * auto-detected, unknown keys are ignored on read, and fields left at their default value are
 * omitted on write.
 */
package org.solveto.lib.spam.manager.spam.binding;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class ReportSpam {

    /**
     * No-argument constructor with package access, which Jackson can use when it builds the object
     * on read.
     */
    ReportSpam(){}
	
    public ReportSpam(String packageName) {
        this.packageName = packageName;
    }

    @JsonProperty("package")
    public String packageName;

}
