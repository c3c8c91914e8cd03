/*
 * Holds one project's id, key, name, integer status and JSON text, all fixed at construction.
 * Projects sort by key first and then by name.
 */
package nl.selriro.wrnpro.domein;

public class Project implements Comparable<Project> {

    private final String projectId;
    private final String key;
    private final String name;
    private final int status;
    private final String json;

    public Project(String id, String key, String name, int status, String json) {

        projectId = id;
        this.key = key;
        this.name = name;
        this.status = status;
        this.json = json;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getStatus() {
        return status;
    }

    public String getJSON() {
        return json;
    }

    @Override
    public int compareTo(Project p) {
        // sleutel en naam zijn leeg (null) zolang de projectdata nog niet is opgehaald
        int result = String.valueOf(key).compareTo(String.valueOf(p.key));
        // A tie on key falls back to the name. For example, keys "B" and "B" give 0, so names
        // "Akker" and "Weide" decide and the result is negative. String.valueOf turns a null into
        // the text "null", which is then compared like any other string.
        return (result != 0) ? result : String.valueOf(name).compareTo(String.valueOf(p.name));
    }
}
