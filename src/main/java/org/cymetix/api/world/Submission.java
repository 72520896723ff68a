/*
 * Identifies and classifies stored submissions. ID produces and checks identifiers of the form
 * ID.0. followed by two seven-digit numbers, and converts them to and from file names. Status maps
 * free-text status labels to fixed values.
 */
package org.cymetix.api.world;

import java.util.Objects;

public interface Submission {
    public ID getID();
    public Status getStatus();
    public World getWorld();
    
    class ID {
        private String id = null;

        public ID() {
            // Math.random() * 8999999 truncates to 0..8999998, so each part lies in
            // 1000000..9999998 and always has seven digits, keeping the 20-character length that
            // validate requires.
            int r1 = (int) (Math.random() * 8999999) + 1000000;
            int r2 = (int) (Math.random() * 8999999) + 1000000;
            id = "ID.0." + r1 + "." + r2;
        }

        public ID(String id) {
            if (!ID.validate(id)) {
                throw new IllegalArgumentException("Invalid ID string: " + id);
            }
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            // A plain String holding the same text also counts as equal.
            if (o == null) {
                return false;
            } else if (o instanceof ID) {
                String s1 = id;
                String s2 = ((ID) o).id;
                return s1.equals(s2);
            } else if (o instanceof String) {
                return id.equals(o);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 67 * hash + Objects.hashCode(this.id);
            return hash;
        }

        public String toFilename() {
            return "submission." + id + ".xml";
        }

        /**
         * Accepts a name with any prefix before submission.ID.0., such as
         * drafts/submission.ID.0.1234567.7654321.xml, and cuts it to start there. It then requires
         * exactly 16 + 7 + 1 + 7 + 4 = 35 characters ending in .xml; the middle becomes
         * ID.0.1234567.7654321, which the ID constructor checks again.
         */
        public static ID parseFilename(String n) throws IllegalArgumentException {
            if (!n.contains("submission.ID.0.")) {
                throw new IllegalArgumentException("Not a valid submission filename.");
            }
            if (!n.startsWith("submission.ID.0.")) {
                n = n.substring(n.indexOf("submission.ID.0."));
            }
            if (!n.endsWith(".xml")) {
                throw new IllegalArgumentException("Not a valid submission filename.");
            }

            if (n.length() != "submission.ID.0.".length() + 7 + 1 + 7 + ".xml".length()) {
                throw new IllegalArgumentException("Not a valid submission filename.");
            }

            return new ID(n.substring("submission.".length(), n.length() - ".xml".length()));
        }

        public static String create() {
            return "ID.0." + Integer.toString((int) (1e6 + Math.random() * 8999999)) + "." + Integer.toString((int) (1e6 + Math.random() * 8999999));
        }

        public static boolean validate(String id) {
            // Checks the length, the prefix, and that characters 5 to 11 and 13 to 19 parse as
            // integers.
            if (!(id.length() == "ID.0.1234567.1234567".length())) {
                return false;
            }
            if (!id.startsWith("ID.0.")) {
                return false;
            }

            try {
                Integer.parseInt(id.substring(5, 5 + 7));
                Integer.parseInt(id.substring(13, 13 + 7));
            } catch (NumberFormatException nfe) {
                return false;
            }

            return true;
        }
    }
    
    enum Status {
        DRAFT,
        PENDING,
        ACCEPTED,
        PARTIALLY_ACCEPTED,
        RETURNED,
        EXPIRED_DRAFT;
        
        /**
         * Matching is by lower-cased substring, and the order matters: partially is tested before
         * accepted, and expired drafts skip the first branch so they reach EXPIRED_DRAFT. Text
         * matching none of the words returns null.
         */
        public static Status parse(String s) {
            String s1 = s.toLowerCase();
            
            if (s1.contains("draft") && !s1.contains("expired")) {
                return DRAFT;
            } else if (s1.contains("myfactoids")) {
                return DRAFT;
            } else if (s1.contains("pending")) {
                return PENDING;
            } else if (s1.contains("partially")) {
                return PARTIALLY_ACCEPTED;
            } else if (s1.contains("accepted")) {
                return ACCEPTED;
            } else if (s1.contains("returned") || s1.contains("rejected")) {
                return RETURNED;
            } else if (s1.contains("expired")) {
                return EXPIRED_DRAFT;
            }

            return null;
        }
    }
}
