/*
 * Holds names, ids and a text timestamp for a project, visit and sample; sorting puts later
 * timestamps first.
 */
package nl.selriro.wrnpro.domein;

public class Entity implements Comparable<Entity> {

    public String projectName;
    public String visitNumber;
    public String sampleNumber;
    public String projectId;
    public String visitId;
    public String sampleId;
    public String timestamp;

    public Entity(String pn, String vn, String sn, String pId, String vId, String sId, String t) {

        projectName = pn;
        visitNumber = vn;
        sampleNumber = sn;
        projectId = pId;
        visitId = vId;
        sampleId = sId;
        timestamp = t;
    }

    @Override
    public int compareTo(Entity e) {
        // Reversed string comparison, so the order follows timestamp text, descending; a null
        // timestamp throws.
        return e.timestamp.compareTo(timestamp);
    }
}
