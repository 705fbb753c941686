/*
 * Jackson-bound response holding an array of per-package reports, each with a package name under
 * the JSON key "package" and a count.
 */
package org.solveto.lib.spam.manager.spam.binding;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashSet;
import java.util.Set;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
public class SpamReport {

    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.PUBLIC_ONLY)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    public static class Report {

        @JsonProperty("package")
        public String packageName;

        /**
         * NON_DEFAULT applies to the nested class too, so a count of 0 is omitted when the object
         * is written.
         */
        public int count;
    }

    public Report[] packages;

    /**
     * Flattens packages into their names, dropping counts and collapsing duplicates. A null array
     * yields an empty set, and a report whose packageName is null adds null to the HashSet.
     */
    public Set<String> getSet() {
        Set<String> ret = new HashSet<String>();
        if (packages != null) {
            for (Report i : packages) {
                ret.add(i.packageName);
            }
        }
        return ret;
    }

}
