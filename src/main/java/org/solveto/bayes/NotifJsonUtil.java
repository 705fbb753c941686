/*
 * Reads and writes notification records stored one JSON object per line, using Jackson to map each
 * line to a NotifJson. Each NotifJson holds a category, package, time and up to four captured view
 * trees of labelled views. The two read methods differ on failure: the file version returns null,
 * while the stream version returns the records parsed so far and also skips empty lines.
 * removeRedundantFields prunes unlabelled views in place and writes the records back in the same
 * line format, so its output file can be passed to read.
 */
package org.solveto.bayes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NotifJsonUtil {
    public static List<NotifJson> read(File f) {
        if (f == null) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        List<NotifJson> result = new ArrayList();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new FileReader(f));

            String line = null;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                // Every line must hold one complete JSON object, and empty lines are not skipped
                // here. Any Jackson parse error is an IOException, so one bad line discards all
                // records.
                NotifJson notifJson = mapper.readValue(line, NotifJson.class);
                result.add(notifJson);
            }
        } catch (IOException io) {
            io.printStackTrace();
            // Discards everything read so far.
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    public static List<NotifJson> read(InputStream is) {
        if (is == null) {
            return null;
        }

        ObjectMapper mapper = new ObjectMapper();
        List<NotifJson> result = new ArrayList();
        BufferedReader reader = null;

        try {
            // Uses the platform default charset; closing this reader in finally also closes the
            // caller's stream.
            reader = new BufferedReader(new InputStreamReader(is));

            String line = null;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                if (line.length() != 0) {
                    NotifJson notifJson = mapper.readValue(line, NotifJson.class);
                    result.add(notifJson);
                }
            }
        } catch (IOException io) {
            io.printStackTrace();
            // Returns the records parsed before the failure rather than null.
            return result;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return result;
    }

    private static void removeRedundantViews(NotifRemoteViewJson i) {
        if (i == null || i.views == null) {
            return;
        }

        // Removes through the iterator, since removing from the list inside a for-each would throw
        // ConcurrentModificationException.
        for (Iterator<NotifViewJson> itr = i.views.iterator(); itr.hasNext(); ) {
            NotifViewJson j = itr.next();
            if (j.label == null || j.label.length() == 0) {
                //it is ok to remove the view
                itr.remove();
            }
        }
    }

    /**
     * Mutates the given records and returns the same list; a write error is only printed, which
     * can leave outFile partly written.
     */
    public static List<NotifJson> removeRedundantFields(List<NotifJson> data,
                                                        File outFile) {
        // All four view trees are pruned, though Main reads only contentView.
        for (NotifJson i : data) {
            removeRedundantViews(i.contentView);
            removeRedundantViews(i.bigContentView);
            removeRedundantViews(i.headsUpContentView);
            removeRedundantViews(i.tickerView);
        }

        BufferedWriter writer = null;
        ObjectMapper mapper = new ObjectMapper();
        try {
            FileWriter fileWriter = new FileWriter(outFile);
            writer = new BufferedWriter(fileWriter);
            for (Iterator<NotifJson> itr = data.iterator(); itr.hasNext(); ) {
                NotifJson i = itr.next();
                // NON_NULL omits null fields and idHex is ignored, so each line holds cat and
                // contentView first, then the remaining non-null fields.
                String text = mapper.writeValueAsString(i);
                writer.write(text);
                writer.newLine();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                }
            }
        }

        return data;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonPropertyOrder({"cat", "contentView"})
    public static class NotifJson {
        // Jackson keeps this default when a line has no cat field, and NON_NULL still writes it
        // out.
        public String cat = "unsure";
        public String packageName;
        public String time;

        public NotifRemoteViewJson contentView;
        public NotifRemoteViewJson bigContentView;
        public NotifRemoteViewJson headsUpContentView;
        public NotifRemoteViewJson tickerView;

        // Jackson needs this no-argument constructor to create records while reading.
        public NotifJson() {
        }

        public NotifJson(String packageName, String time) {
            this.packageName = packageName;
            this.time = time;
        }

        public void setCat(String cat) {
            this.cat = cat;
        }

        public void setContentView(NotifRemoteViewJson contentView) {
            this.contentView = contentView;
        }

        public void setBigContentView(NotifRemoteViewJson bigContentView) {
            this.bigContentView = bigContentView;
        }

        public void setTickerView(NotifRemoteViewJson tickerView) {
            this.tickerView = tickerView;
        }

        public void setHeadsUpContentView(NotifRemoteViewJson headsUpContentView) {
            this.headsUpContentView = headsUpContentView;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NotifRemoteViewJson {
        /**
         * Starts empty, but a JSON null replaces it, which is why readers check views for null.
         */
        public List<NotifViewJson> views = new ArrayList<NotifViewJson>();

        public void add(NotifViewJson v) {
            this.views.add(v);
        }

        public void addAll(Collection<NotifViewJson> items) {
            this.views.addAll(items);
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class NotifViewJson {
        /**
         * Never read or written by Jackson, so it is lost when a record goes through the cleaned
         * file.
         */
        @JsonIgnore
        public String idHex;

        public String idName;
        public String label;

        public NotifViewJson() {
        }

        public NotifViewJson(String idHex, String idName, String label) {
            this.idHex = idHex;
            this.idName = idName;
            this.label = label;
        }
    }
}
